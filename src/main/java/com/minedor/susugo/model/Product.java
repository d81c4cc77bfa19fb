/*
 * Base record for preorder and purchase records. It holds item, price, quantity, date, location,
 * image and poster fields as private state behind plain getters and setters, with no validation or
 * derived values. Quantities are ints and prices are floats, both defaulting to 0, while dates,
 * status codes and ids are Strings that callers parse or compare. It is Serializable, and each
 * declared field type (String, int, float, String[]) serializes by default, so Order inherits this
 * form.
 */
package com.minedor.susugo.model;

import java.io.Serializable;
import java.util.Arrays;

public class Product implements Serializable {
	/**
	 * 预算单基类：预报单，购买单。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Each getter and setter passes its value straight through, so null or empty Strings are
	 * stored and returned unchanged.
	 */
	private String preorderid;// 主键。
	private String commoditytitle;// 标题
	private String commoditydes;// 花详情
	private String commoditytype;// 类型 ID
	/**
	 * Each count is set on its own; nothing here recomputes the processing (hqty) or remaining
	 * (rqty) counts when a total changes.
	 */
	private int commodityqty;// 数量
	private String paymentway;// 支付方式ID
	/**
	 * Prices are floats with about seven significant digits; 12.35f, for example, is stored only
	 * approximately.
	 */
	private float preunitprice;// 预报单单价
	private float preorderdeposit;// 预报定金
	/**
	 * Dates are unparsed Strings, so any ordering or comparison depends on the format of the data
	 * itself.
	 */
	private String preorderstartdate;// 预报开始时间
	private String preorderenddate;// 预报结束日期
	private String preorderstatus;// 预报状态ID
	private String preordersperson;// 销售人
	private String preorderdate;// 预报定单时间
	/**
	 * Free-text location description; nothing in this class ties it to preordergeo.
	 */
	private String preorderlocation;// 预报定单位置文字描述。
	private float buyingunitprice;// 购买单单价
	private String buyingenddate;// 过期日期
	private int buyingqty;// 购买数量。
	private int buyinghqty;// 处理中数量
	private int buyingrqty;// 剩余数量
	private int commodityhqty;// 处理中数量
	private int commodityqtyrqty;// 剩余数量
	/**
	 * setImglist stores the given array as it is and getImglist returns that same array, so
	 * changing its elements changes this Product.
	 */
	private String[] imglist;// 图片链接列表
	/**
	 * Treated as a 0/1 flag according to its comment, but the setter accepts any int.
	 */
	private int isattention;//我是否关注 0：未关注，1：关注

	private String preimgposition;

	private String preordergeo;
	/**
	 * Holds the same codes as State.PreorderWay (TRAVELBUY, NATIVEBUY, NATIVEGOODS); compare them
	 * with equals, not ==.
	 */
	private String  preorderway;//预报方式 01801 代购  01802 寄送入库  01803 本地


	/**
	 * The poster fields are all Strings, so userflower must be parsed before it is used as a
	 * number.
	 */
	private String userhead;//购买人头像
	private String usernickname;//购买人昵称
	private String userflower;//已有花朵数量
	
	/**
	 * Included in the serialized form and in toString output, like every other instance field
	 * here.
	 */
	private String userSessionID;
	/**
	 * Stored apart from imglist; setting one does not update the other.
	 */
	private String imgkeys;

	public String getPreordergeo() {
		return preordergeo;
	}

	public String getPreorderway() {
		return preorderway;
	}

	public void setPreorderway(String preorderway) {
		this.preorderway = preorderway;
	}

	public void setPreordergeo(String preordergeo) {
		this.preordergeo = preordergeo;
	}

	public int getIsattention() {
		return isattention;
	}

	public void setIsattention(int isattention) {
		this.isattention = isattention;
	}

	/**
	 * Static accessor for the version id; because a serializable superclass's id is checked as
	 * well, changing the constant also makes Orders serialized earlier unreadable.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getUserSessionID() {
		return userSessionID;
	}

	public void setUserSessionID(String userSessionID) {
		this.userSessionID = userSessionID;
	}

	public String getUserflower() {
		return userflower;
	}

	public void setUserflower(String userflower) {
		this.userflower = userflower;
	}

	public String getUserhead() {
		return userhead;
	}

	public void setUserhead(String userhead) {
		this.userhead = userhead;
	}

	public String getUsernickname() {
		return usernickname;
	}

	public void setUsernickname(String usernickname) {
		this.usernickname = usernickname;
	}

	public String[] getImglist() {
		return imglist;
	}

	public void setImglist(String[] imglist) {
		this.imglist = imglist;
	}

	public String getPreimgposition() {
		return preimgposition;
	}

	public void setPreimgposition(String preimgposition) {
		this.preimgposition = preimgposition;
	}

	public String getPreorderid() {
		return preorderid;
	}

	public void setPreorderid(String preorderid) {
		this.preorderid = preorderid;
	}

	public String getCommoditytitle() {
		return commoditytitle;
	}

	public void setCommoditytitle(String commoditytitle) {
		this.commoditytitle = commoditytitle;
	}

	public String getCommoditydes() {
		return commoditydes;
	}

	public void setCommoditydes(String commoditydes) {
		this.commoditydes = commoditydes;
	}

	public String getCommoditytype() {
		return commoditytype;
	}

	public void setCommoditytype(String commoditytype) {
		this.commoditytype = commoditytype;
	}

	public int getCommodityqty() {
		return commodityqty;
	}

	public void setCommodityqty(int commodityqty) {
		this.commodityqty = commodityqty;
	}

	public String getPaymentway() {
		return paymentway;
	}

	public void setPaymentway(String paymentway) {
		this.paymentway = paymentway;
	}

	public float getPreunitprice() {
		return preunitprice;
	}

	public void setPreunitprice(float preunitprice) {
		this.preunitprice = preunitprice;
	}

	public float getPreorderdeposit() {
		return preorderdeposit;
	}

	public void setPreorderdeposit(float preorderdeposit) {
		this.preorderdeposit = preorderdeposit;
	}

	public String getPreorderstartdate() {
		return preorderstartdate;
	}

	public void setPreorderstartdate(String preorderstartdate) {
		this.preorderstartdate = preorderstartdate;
	}

	public String getPreorderenddate() {
		return preorderenddate;
	}

	public void setPreorderenddate(String preorderenddate) {
		this.preorderenddate = preorderenddate;
	}

	public String getPreorderstatus() {
		return preorderstatus;
	}

	public void setPreorderstatus(String preorderstatus) {
		this.preorderstatus = preorderstatus;
	}

	public String getPreordersperson() {
		return preordersperson;
	}

	public void setPreordersperson(String preordersperson) {
		this.preordersperson = preordersperson;
	}

	public String getPreorderdate() {
		return preorderdate;
	}

	public void setPreorderdate(String preorderdate) {
		this.preorderdate = preorderdate;
	}

	public String getPreorderlocation() {
		return preorderlocation;
	}

	public void setPreorderlocation(String preorderlocation) {
		this.preorderlocation = preorderlocation;
	}

	public float getBuyingunitprice() {
		return buyingunitprice;
	}

	public void setBuyingunitprice(float buyingunitprice) {
		this.buyingunitprice = buyingunitprice;
	}

	public String getBuyingenddate() {
		return buyingenddate;
	}

	public void setBuyingenddate(String buyingenddate) {
		this.buyingenddate = buyingenddate;
	}

	public int getBuyingqty() {
		return buyingqty;
	}

	public void setBuyingqty(int buyingqty) {
		this.buyingqty = buyingqty;
	}

	public int getBuyinghqty() {
		return buyinghqty;
	}

	public void setBuyinghqty(int buyinghqty) {
		this.buyinghqty = buyinghqty;
	}

	public int getBuyingrqty() {
		return buyingrqty;
	}

	public void setBuyingrqty(int buyingrqty) {
		this.buyingrqty = buyingrqty;
	}

	public int getCommodityhqty() {
		return commodityhqty;
	}

	public void setCommodityhqty(int commodityhqty) {
		this.commodityhqty = commodityhqty;
	}

	public int getCommodityqtyrqty() {
		return commodityqtyrqty;
	}

	public void setCommodityqtyrqty(int commodityqtyrqty) {
		this.commodityqtyrqty = commodityqtyrqty;
	}

	public String getImgkeys() {
		return imgkeys;
	}

	public void setImgkeys(String imgkeys) {
		this.imgkeys = imgkeys;
	}

	@Override
	public String toString() {
		// Lists every field as name=value; Arrays.toString prints the image links, for example
		// [a.jpg, b.jpg], or "null" when imglist is unset, in place of the array's identity hash.
		return "Product [preorderid=" + preorderid + ", commoditytitle="
				+ commoditytitle + ", commoditydes=" + commoditydes
				+ ", commoditytype=" + commoditytype + ", commodityqty="
				+ commodityqty + ", paymentway=" + paymentway
				+ ", preunitprice=" + preunitprice + ", preorderdeposit="
				+ preorderdeposit + ", preorderstartdate=" + preorderstartdate
				+ ", preorderenddate=" + preorderenddate + ", preorderstatus="
				+ preorderstatus + ", preordersperson=" + preordersperson
				+ ", preorderdate=" + preorderdate + ", preorderlocation="
				+ preorderlocation + ", buyingunitprice=" + buyingunitprice
				+ ", buyingenddate=" + buyingenddate + ", buyingqty="
				+ buyingqty + ", buyinghqty=" + buyinghqty + ", buyingrqty="
				+ buyingrqty + ", commodityhqty=" + commodityhqty
				+ ", commodityqtyrqty=" + commodityqtyrqty + ", imglist="
				+ Arrays.toString(imglist) + ", isattention=" + isattention
				+ ", preimgposition=" + preimgposition + ", preordergeo="
				+ preordergeo + ", preorderway=" + preorderway + ", userhead="
				+ userhead + ", usernickname=" + usernickname + ", userflower="
				+ userflower + ", userSessionID=" + userSessionID
				+ ", imgkeys=" + imgkeys + "]";
	}

}
