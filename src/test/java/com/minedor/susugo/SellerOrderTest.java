/*
 * Robolectric tests of the seller's side of orders: each test registers a seller and a buyer,
 * builds products and orders by calling the server through the shared helpers, then opens the
 * sales list and drives its tabs, rows and follow-up screens. Prices in the assertions come from
 * the publish and order arguments: for example, an 80 product with a 30 deposit ordered twice is
 * due a 60 deposit. Results are checked on screen and, where it matters, against the server's
 * stored order or captured chat messages. Each test calls accounts() first, because the helpers
 * need the ids it fills in.
 */
package com.minedor.susugo;

import static com.minedor.susugo.BuyerOrderTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.minedor.susugo.activity.BaseActivity;
import com.minedor.susugo.activity.DeliverActivity;
import com.minedor.susugo.activity.GrabStateActivity;
import com.minedor.susugo.activity.OrderDetailActivity;
import com.minedor.susugo.activity.OrderStatisticsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SellerOrderTest extends AppTest {

	/**
	 * email is the seller's login for openOrders; seller and buyer are user ids passed to publish
	 * and order.
	 */
	String email, seller, buyer;

	/**
	 * Registers the seller before the buyer and resolves both ids; the buyer's nickname is later
	 * shown as "买家：小明".
	 */
	void accounts() throws Exception {
		email = register("卖家");
		seller = userId(email);
		buyer = userId(register("小明"));
	}

	@Test
	public void salesListShowsProductsAndOrdersByState() throws Exception {
		accounts();
		// One product per order state: unpaid full, unpaid deposit, deposit paid, paid, shipped
		// and completed, plus a presale ordered twice.
		order(buyer, publish(seller, "预订宝贝", false, 100, 0, 5), false, 2);
		order(buyer, publish(seller, "待付全款", true, 50, 0, 5), true, 1);
		order(buyer, publish(seller, "待付定金", true, 80, 30, 5), true, 2);
		// Paying the 30 deposit on an 80 product leaves 50 due, which the pay-rest tab asserts as
		// "应付尾款：￥50.00".
		pay(order(buyer, publish(seller, "待付尾款", true, 80, 30, 5), true, 1), "30.00");
		paidOrder(seller, buyer, "待发货");
		call("predetail/sendoutgoods.do", json("predetailid", paidOrder(seller, buyer, "已发货"), "predetailexpressno", "1", "predetaillogistics", "顺丰快递"));
		shippedAndReceived(seller, buyer, "已完成");

		// The first opening shows a navigation dialog; it must be dismissed before rows can be
		// clicked.
		Activity sales = openOrders(this, email, R.id.layoutOrderSell);
		BaseActivity base = (BaseActivity) sales;
		assertTrue(base.navDialog.isShowing());
		base.navDialog.findViewById(R.id.btn_dismiss1).performClick();
		assertFalse(base.navDialog.isShowing());
		// The tab titles must match the sell_state resource array in order, so indexes 1–5 used
		// with tab() follow that array.
		assertEquals(Arrays.asList(sales.getResources().getStringArray(R.array.sell_state)), texts(sales.findViewById(R.id.vptsell), R.id.tv_title));

		// 全部: one row per product; a presale offers 转现货, a grab shows its detail link
		View book = row(sales, "预订宝贝", R.id.txtSeeDetail);
		assertEquals(View.VISIBLE, book.findViewById(R.id.btnOperation).getVisibility());
		assertEquals("已预订2件", text(book, R.id.txtCount));
		View grab = row(sales, "已完成", R.id.txtSeeDetail);
		assertEquals(View.GONE, grab.findViewById(R.id.btnOperation).getVisibility());
		assertEquals("已抢1件", text(grab, R.id.txtCount));

		// Tab 1 holds both unpaid kinds; the sum line differs: full price 50×1 gives 50.00,
		// deposit 30×2 gives 60.00.
		tab(sales, 1);
		sale(sales, "待付全款", R.string.remind_pay, "应付全款：￥50.00");
		sale(sales, "待付定金", R.string.order_seller_remind_pay_part, "应付定金：￥60.00");
		tab(sales, 2);
		assertEquals(s(R.string.order_seller_pay_part), text(sale(sales, "待付尾款", R.string.order_seller_remind_pay_surplus, "应付尾款：￥50.00"), R.id.txtStatus));
		tab(sales, 3);
		sale(sales, "待发货", R.string.order_seller_deliver, "实收款：￥50.00");
		tab(sales, 4);
		// A shipped order waits on the buyer, so its row hides the whole operation area.
		assertEquals(View.GONE, row(sales, "已发货", R.id.txtSum).findViewById(R.id.layoutOperationBtn).getVisibility());
		tab(sales, 5);
		assertEquals(s(R.string.order_seller_received), text(row(sales, "已完成", R.id.txtSum), R.id.txtStatus));
	}

	/** Eleven products: a load-more of the sales list that fails on the network can be tried again. */
	@Test
	public void salesListLoadsTheSecondPageAfterAFailedTry() throws Exception {
		accounts();
		for (int i = 0; i < 11; i++) publish(seller, "第" + i + "件", true, 10, 0, 5);
		android.widget.ListView list = pagedList(openOrders(this, email, R.id.layoutOrderSell));
		// The load-more runs while the network is cut; afterwards the list must not be stuck in
		// its loading state, or the retry on the next line would be ignored.
		offline(() -> loadMore(list));
		assertFalse(loading(list));
		loadMore(list);
		// The adapter count includes the list's header and footer views, so all 11 product rows
		// are present only when the count equals 11 plus both.
		waitFor(() -> list.getAdapter().getCount() == 11 + list.getHeaderViewsCount() + list.getFooterViewsCount());
	}

	@Test
	public void sellerRemindsTheBuyerToPayFromTheListAndTheDetail() throws Exception {
		accounts();
		order(buyer, publish(seller, "快付款", true, 50, 0, 5), true, 1);
		pay(order(buyer, publish(seller, "付尾款", true, 80, 30, 5), true, 1), "30.00");
		List<String> sent = new ArrayList<>();
		java.util.function.BiConsumer<String, com.google.gson.JsonObject> chat = market.MarketServer.onOrderMessage;
		market.MarketServer.onOrderMessage = (to, m) -> sent.add(to + ":" + m.get("instancemsgmessage").getAsString());
		try {
			Activity sales = openOrders(this, email, R.id.layoutOrderSell);
			tab(sales, 1);
			row(sales, "快付款", R.id.txtSum).findViewById(R.id.btnOperation).performClick();
			waitFor(() -> s(R.string.notification_success).equals(toast()));
			// After one reminder the button is disabled, so the same row cannot send a second
			// message.
			assertFalse(row(sales, "快付款", R.id.txtSum).findViewById(R.id.btnOperation).isEnabled());

			tab(sales, 2);
			OrderDetailActivity detail = detail(this, row(sales, "付尾款", R.id.txtSum));
			assertEquals("买家：小明", text(detail, R.id.txtNickName));
			assertEquals(s(R.string.order_seller_remind_pay_surplus), text(detail, R.id.btnOperation));
			// The toast from the list reminder is cleared so the wait below can only pass on the
			// detail screen's own toast.
			ShadowToast.reset();
			click(detail, R.id.btnOperation);
			waitFor(() -> s(R.string.notification_success).equals(toast()));
			assertFalse(detail.findViewById(R.id.btnOperation).isEnabled());
		} finally {
			market.MarketServer.onOrderMessage = chat;
		}
		// Exactly two messages, in click order, both to the buyer: one for full payment and one
		// for the rest.
		assertEquals(Arrays.asList(buyer + ":卖家提醒您付款：快付款", buyer + ":卖家提醒您支付尾款：付尾款"), sent);
	}

	@Test
	public void sellerDeliversWithExpressCompanyAndNumber() throws Exception {
		accounts();
		String id = paidOrder(seller, buyer, "发货啦");
		Activity sales = openOrders(this, email, R.id.layoutOrderSell);
		tab(sales, 3);
		row(sales, "发货啦", R.id.txtSum).findViewById(R.id.btnOperation).performClick();
		DeliverActivity deliver = (DeliverActivity) follow(sales);
		assertEquals("买家：小明", text(deliver, R.id.txtUserNickName));
		assertEquals("收货人：张三", text(deliver, R.id.txtName));

		// With no number and no company, and again with only a number, submitting shows
		// deliver_hint and starts no screen.
		click(deliver, R.id.btnOk);
		assertEquals(s(R.string.deliver_hint), toast());
		((EditText) deliver.findViewById(R.id.edtExpressCode)).setText("YT123");
		click(deliver, R.id.btnOk);
		assertEquals(s(R.string.deliver_hint), toast());
		assertNull(shadowOf(deliver).getNextStartedActivity());
		((EditText) deliver.findViewById(R.id.spinner_express)).setText("圆通快递");
		click(deliver, R.id.btnOk);
		// A complete form opens the order detail and finishes the deliver screen.
		OrderDetailActivity detail = (OrderDetailActivity) follow(deliver);
		assertTrue(deliver.isFinishing());
		waitFor(() -> "圆通快递".equals(text(detail, R.id.txtExpress)));
		assertEquals("运单号：YT123", text(detail, R.id.txtExpressCode));
		assertEquals("等待买家收货", text(detail, R.id.txtStatus));
		// The server's state code for the order is checked as well as the screen.
		assertEquals("00905", state(id));
	}

	@Test
	public void sellerChangesThePriceOfAnUnpaidOrderButNotToAnIllegalOne() throws Exception {
		accounts();
		String id = order(buyer, publish(seller, "改价", true, 80, 30, 5), true, 2);
		Activity sales = openOrders(this, email, R.id.layoutOrderSell);
		tab(sales, 1);
		OrderDetailActivity detail = detail(this, row(sales, "改价", R.id.txtSum));
		click(detail, R.id.btnModify);
		EditText price = (EditText) popupView().findViewById(R.id.edt_price);
		// The price popup starts from the product's price, 80.
		assertEquals("80.0", price.getText().toString());
		// Non-numbers and the number 30 are each rejected with the same toast; the toast is reset
		// each time so every click is checked on its own.
		for (String bad : new String[] {"abc", "9a", "30"}) {
			price.setText(bad);
			ShadowToast.reset();
			popupView().findViewById(R.id.txtOk).performClick();
			assertEquals(s(R.string.product_price_illegal), toast());
		}
		price.setText("99.5");
		// The total follows the typed unit price times the quantity: 99.5 × 2 = 199.0.
		assertEquals("199.0", text(popupView(), R.id.txt_all_price));
		popupView().findViewById(R.id.txtOk).performClick();
		waitFor(() -> s(R.string.modify_success).equals(toast()) && "￥99.5".equals(text(detail, R.id.txtPrice)));
		// The rest due is the new total minus the deposit for two: 199 − 2×30 = 139.
		assertEquals("尾款：￥139.00", text(detail, R.id.txtPrice2));
		// The new price must also be stored on the server, compared exactly.
		assertEquals(99.5, call("predetail/querypredetailpredetailid.do", json("predetailid", id)).getJSONObject("detailinfo").getDouble("predetailprice"), 0);
	}

	@Test
	public void statisticsPerProductAndTheOrdersOfOneState() throws Exception {
		accounts();
		String other = userId(register("小红"));
		String presale = publish(seller, "预订统计", false, 100, 0, 10);
		order(buyer, presale, false, 2);
		order(other, presale, false, 1);
		// A third presale order of 3 is cancelled, so it must not count toward the total below.
		call("predetail/cancelorderdetail.do", json("predetailid", order(userId(register("小刚")), presale, false, 3)));
		String grab = publish(seller, "抢购统计", true, 50, 0, 3); // sold out by the three orders
		order(buyer, grab, true, 1);
		pay(order(buyer, grab, true, 1), "50.00");
		pay(order(other, grab, true, 1), "50.00");

		Activity sales = openOrders(this, email, R.id.layoutOrderSell);
		row(sales, "预订统计", R.id.txtSeeDetail).performClick();
		OrderStatisticsActivity book = (OrderStatisticsActivity) follow(sales);
		waitFor(() -> "预订统计".equals(text(book, R.id.txtTitle)));
		assertEquals(View.VISIBLE, book.findViewById(R.id.layout_content).getVisibility());
		// Only the live presale orders count: 2 + 1 = 3 pieces, listed per buyer in order.
		assertEquals("预订总数：3件", text(book, R.id.txtSumOrderCount));
		assertEquals(Arrays.asList(Arrays.asList("小明", "小红")), lists(book, R.id.txtNickName));
		assertEquals(Arrays.asList(Arrays.asList("2件", "1件")), lists(book, R.id.txtCount));

		row(sales, "抢购统计", R.id.txtSeeDetail).performClick();
		OrderStatisticsActivity stats = (OrderStatisticsActivity) follow(sales);
		waitFor(() -> "抢购统计".equals(text(stats, R.id.txtTitle)));
		assertEquals(View.VISIBLE, stats.findViewById(R.id.layout_content).getVisibility());
		assertEquals("订单总数：3单", text(stats, R.id.txtSumOrderCount));
		assertEquals("已抢：3件", text(stats, R.id.txtSumGrabCount));
		assertEquals(Arrays.asList(Arrays.asList(stats.getResources().getStringArray(R.array.sell_state_in_order))), lists(stats, R.id.txtType));
		// One grab order is unpaid and two are paid, which shows as 1 in the first state and 2 in
		// the third.
		assertEquals(Arrays.asList(Arrays.asList("1 单", "0 单", "2 单", "0 单", "0 单", "0 单")), lists(stats, R.id.txtCount));

		android.widget.ListView list = (android.widget.ListView) stats.findViewById(R.id.list);
		// Builds the third state's row (the one with 2 orders) and clicks it, opening the list of
		// the two orders awaiting shipment.
		list.getAdapter().getView(2, null, list).performClick();
		GrabStateActivity state = (GrabStateActivity) follow(stats);
		assertEquals("待发货订单", text(state, R.id.txtHead));
		waitFor(() -> Arrays.asList(Arrays.asList("抢购统计", "抢购统计")).equals(lists(state, R.id.txtTitle)));
		assertEquals(Arrays.asList(Arrays.asList("发货", "发货")), lists(state, R.id.btnOperation));
	}

	/** The order row of title in a state tab: its button reads action and its sum line sum. */
	static View sale(Activity a, String title, int action, String sum) {
		View row = row(a, title, R.id.txtSum);
		assertEquals(s(action), text(row, R.id.btnOperation));
		assertEquals(sum, text(row, R.id.txtSum));
		return row;
	}
}
