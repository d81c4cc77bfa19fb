/*
 * Groups fixed codes as constants in nested classes: two int origin flags, plus sets of five-digit
 * String codes for regions, account types, preorder ways, product states, order states and payment
 * modes. The codes are Strings, so compare them with equals rather than ==, and keep the leading
 * zero.
 */
package com.minedor.susugo.model;

public class State {
	/**
	 * These are ints, unlike the String codes below, so == or a switch on them works directly.
	 */
	public static final int FROM_MY = 1;
	public static final int FROM_ORDER = 2;
	
	//地区 :  热门地区、欧洲、亚洲其它地区、其它地区
	public static class CountryClassify {
		public static final String HOT_COUNTRY = "01901"; // 热门地区
		public static final String EUROPE_OTHER_COUNTRY = "01902"; // 欧洲
		public static final String ASIA_OTHER_COUNTRY = "01903"; // 亚洲
		public static final String OTHER_ZONE = "01904";// 其它
	}

	
	//账户类型
	public static class UserAccountType {
		public static final String ACCOUNT_TYPE_ALIPAY = "02101"; // 支付宝
	}

	// 预报方式
	public static class PreorderWay {

		/**
		 * These are the same codes that Product.preorderway holds.
		 */
		public static final String TRAVELBUY = "01801";// 代购
		public static final String NATIVEBUY = "01802";// 寄送入库(%s)
		public static final String NATIVEGOODS = "01803";// 本地交易
	}

	public static class ProductState {
		/**
		 * The constant names in this group are lowercase, unlike those in the other groups.
		 */
		public static final String book = "00801"; // 预订
		public static final String grab = "00802"; // 抢订
		public static final String backout = "00803"; // 撤单
		public static final String finish = "00804"; // 完成
		public static final String ambiguous = "00805"; // 模糊
		public static final String undo = "00806";// 撤单
	}

	public static class OrderState {
		public static final String ALL = ""; // 所有订单
		public static final String WAIT_PAY = "00902"; // 待支付
		public static final String WAIT_DELIVERY = "00903"; // 待发货
		public static final String WAIT_SURPLUS = "00904";
		public static final String WAIT_RECEIVE = "00905"; // 待收货
		public static final String BOOK_REPEAL = "00906"; // 预订撤单
		/**
		 * Codes in this group are not declared in numeric order, and DONE and UNDONE come from a
		 * separate 011xx range.
		 */
		public static final String ORDER = "00901";//购买中订单
		public static final String GRAB_REPEAL="00908";//抢订撤单
		public static final String WAIT_APPRAISE="00907";//已完成(待评价)
		public static final String DONE = "01101";
		public static final String UNDONE = "01102";
	}
	
	public static class PaymentState {
		public static final String PAYMENT_ALL = "01201"; // 全额支付
		public static final String PAYMENT_PART = "01202"; // 预付
	}
}
