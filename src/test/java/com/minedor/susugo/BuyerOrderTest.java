/*
 * Drives the buyer's purchase list, order detail and rating screens under Robolectric against real
 * server calls, and checks what each order state shows and does. Each test registers a seller and
 * a buyer, publishes products and places orders with the AppTest helpers. It then moves orders
 * into a state through server endpoints (payment notice, shipping, receipt, cancellation) before
 * opening the list as the buyer. Screen checks go through row, lists and pagedList, which walk the
 * window's view tree for every ListView that has an adapter and build fresh rows from it, always
 * inside waitFor so data loaded in the background can arrive. Server state is read back afterwards
 * to confirm what the screen did.
 */
package com.minedor.susugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.minedor.susugo.activity.MainActivity;
import com.minedor.susugo.activity.OrderDetailActivity;
import com.minedor.susugo.activity.RatingActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BuyerOrderTest extends AppTest {

	/**
	 * Builds one order in each buyer state, oldest first, then checks each row's button and amount
	 * line against that state.
	 */
	@Test
	public void purchaseListOffersTheActionOfEachState() throws Exception {
		String seller = userId(register("卖家")), email = register("买家"), buyer = userId(email);
		order(buyer, publish(seller, "预订中", false, 100, 0, 5), false, 2);
		String later = publish(seller, "可下单", false, 100, 0, 5);
		order(buyer, later, false, 1);
		// This server-side update to the product's presale order, made after the booking, is what
		// makes the second booking's row offer order_grab with txtCanGrab shown.
		call("presaleorders/updatepresaleorders.do", json("preorderid", later, "preorderstatus", "00802", "buyingqty", 3, "buyingunitprice", 90));
		// Sums follow unit price times quantity: for 待付全款, 50 × 2 gives 100.00; for 待付定金, the
		// deposit 30 × 2 gives 60.00; for 待付尾款, the balance (80 − 30) × 2 gives 100.00.
		order(buyer, publish(seller, "待付全款", true, 50, 0, 5), true, 2);
		order(buyer, publish(seller, "待付定金", true, 80, 30, 5), true, 2);
		// Paying 60.00, the deposit for two units, leaves only the balance due, which is the state
		// the 待付尾款 row must show.
		pay(order(buyer, publish(seller, "待付尾款", true, 80, 30, 5), true, 2), "60.00");
		paidOrder(seller, buyer, "待发货");
		call("predetail/sendoutgoods.do", json("predetailid", paidOrder(seller, buyer, "已发货"), "predetailexpressno", "1", "predetaillogistics", "顺丰快递"));
		shippedAndReceived(seller, buyer, "已收货");
		// The order is cancelled right after it is placed, so it never reaches payment.
		call("predetail/cancelorderdetail.do", json("predetailid", order(buyer, publish(seller, "已取消", true, 50, 0, 5), true, 1)));

		Activity orders = openOrders(email, R.id.layoutOrderBuy);
		assertEquals(s(R.string.my_setting_order_buy), ((TextView) orders.findViewById(R.id.txtHead)).getText().toString());
		// The tab titles must match the buy_state array, in the same order.
		assertEquals(Arrays.asList(orders.getResources().getStringArray(R.array.buy_state)), texts(orders.findViewById(R.id.vptbuy), R.id.tv_title));
		action(orders, "预订中", R.string.cancel_book, null);
		assertEquals(View.VISIBLE, action(orders, "可下单", R.string.order_grab, null).findViewById(R.id.txtCanGrab).getVisibility());
		action(orders, "待付全款", R.string.buyt, "需付全款：￥100.00");
		action(orders, "待付定金", R.string.buy_part, "需付定金：￥60.00");
		action(orders, "待付尾款", R.string.buy_surplus, "需付尾款：￥100.00");
		action(orders, "待发货", R.string.remind_delivery, "实付款：￥50.00");
		assertEquals(s(R.string.already_deliver), text(action(orders, "已发货", R.string.receive, "实付款：￥50.00"), R.id.txtStatus));
		assertEquals(s(R.string.already_received), text(action(orders, "已收货", R.string.rating, null), R.id.txtStatus));
		// A cancelled row offers no action at all, so its operation bar is checked as hidden
		// instead of going through action.
		View cancelled = row(orders, "已取消");
		assertEquals(View.GONE, cancelled.findViewById(R.id.layoutOperationBtn).getVisibility());
		assertEquals(s(R.string.already_cancel), text(cancelled, R.id.txtStatus));

		// 进行中 and 已完成 tabs split the orders by completionstatus
		tab(orders, 2);
		// Waiting on the finished list first ensures the tab has loaded; any list then must hold
		// the seven open orders newest first, the reverse of the order they were created in above.
		waitFor(() -> lists(orders, R.id.txtTitle).contains(Arrays.asList("已取消", "已收货")));
		assertTrue(lists(orders, R.id.txtTitle).contains(Arrays.asList("已发货", "待发货", "待付尾款", "待付定金", "待付全款", "可下单", "预订中")));
	}

	@Test
	public void cancelBookingAndRemindDeliveryFromTheList() throws Exception {
		String seller = userId(register("卖家")), email = register("买家"), buyer = userId(email);
		String product = publish(seller, "预订", false, 100, 0, 5);
		// Two of the product's five units are booked here, and the stock check below expects all
		// five back once the booking is cancelled.
		String booking = order(buyer, product, false, 2);
		paidOrder(seller, buyer, "催发货");
		List<String> sent = new ArrayList<>();
		Activity orders = openOrders(email, R.id.layoutOrderBuy);

		row(orders, "预订").findViewById(R.id.btnOperation).performClick();
		assertEquals(s(R.string.cancel_order_or_not), text(popupView(), R.id.txt));
		popupView().findViewById(R.id.txtOk).performClick();
		// The wait ends only when the success toast is up and the list holds just the paid order.
		waitFor(() -> s(R.string.cancel_success).equals(toast()) && lists(orders, R.id.txtTitle).contains(Arrays.asList("催发货")));
		assertEquals("00906", state(booking));
		assertEquals(5, call("presaleorders/querypresaleorderbyid.do", json("preorderid", product)).getJSONObject("preorderinfo").getInt("commodityqtyrqty"));

		// The server's order-message hook is swapped for one that records recipient and text, and
		// it is restored in finally so later tests get the original hook even if the wait fails.
		java.util.function.BiConsumer<String, com.google.gson.JsonObject> chat = market.MarketServer.onOrderMessage;
		market.MarketServer.onOrderMessage = (to, m) -> sent.add(to + ":" + m.get("instancemsgmessage").getAsString());
		try {
			row(orders, "催发货").findViewById(R.id.btnOperation).performClick();
			waitFor(() -> s(R.string.notification_success).equals(toast()));
		} finally {
			market.MarketServer.onOrderMessage = chat;
		}
		// Exactly one reminder goes out, addressed to the seller's id, with the product title
		// after the fixed prefix.
		assertEquals(Arrays.asList(seller + ":买家提醒您发货：催发货"), sent);
	}

	/** Eleven orders: a load-more that fails on the network can be tried again; the footer stops after the second page. */
	@Test
	public void purchaseListLoadsTheSecondPageAfterAFailedTry() throws Exception {
		String seller = userId(register("卖家")), email = register("买家"), buyer = userId(email);
		String product = publish(seller, "多单", true, 10, 0, 20);
		// Eleven single-unit orders against a stock of twenty give a full first page of ten, plus
		// one row for the second page.
		for (int i = 0; i < 11; i++) order(buyer, product, true, 1);
		ListView list = pagedList(openOrders(email, R.id.layoutOrderBuy));
		// The first load-more runs offline; the second, back online, must still load from the same
		// list.
		offline(() -> loadMore(list));
		loadMore(list);
		// The adapter count includes header and footer views, so they are added to the eleven data
		// rows.
		waitFor(() -> list.getAdapter().getCount() == 11 + list.getHeaderViewsCount() + list.getFooterViewsCount());
		// With all eleven rows shown, the footer must no longer be in its loading state.
		assertFalse(loading(list));
	}

	@Test
	public void detailShowsAmountsAndCancelsAnUnpaidOrderWithAReason() throws Exception {
		String seller = userId(register("卖家")), email = register("买家"), buyer = userId(email);
		// Unit price 80 with deposit 30, two units: deposit 60.00, balance 100.00 and total
		// 160.00, as asserted below.
		String product = publish(seller, "定金宝贝", true, 80, 30, 5);
		String id = order(buyer, product, true, 2);
		OrderDetailActivity detail = detail(openOrders(email, R.id.layoutOrderBuy), "定金宝贝");
		assertEquals("定金：￥60.00", text(detail, R.id.txtPrice1));
		assertEquals("尾款：￥100.00", text(detail, R.id.txtPrice2));
		assertEquals("合计：￥160.00", text(detail, R.id.txtPriceAll));
		assertEquals(s(R.string.buy_part), text(detail, R.id.btnOperation));
		assertEquals("收货人：张三", text(detail, R.id.txtName));

		((ViewGroup) detail.findViewById(R.id.layoutHeadRight)).getChildAt(0).performClick();
		// The first child of the header's right area opens the cancel popup, whose picker must
		// list the cancel_reasons array.
		net.simonvt.numberpicker.NumberPicker picker = (net.simonvt.numberpicker.NumberPicker) popupView().findViewById(R.id.np_cancel_reason);
		assertEquals(Arrays.asList(detail.getResources().getStringArray(R.array.cancel_reasons)), Arrays.asList(picker.getDisplayedValues()));
		// Confirming without moving the picker submits its starting value, which the note check
		// below expects to be 不想买了. The detail closes at once, before the server state changes,
		// hence the wait.
		popupView().findViewById(R.id.txtCancelSure).performClick();
		assertTrue(detail.isFinishing());
		waitFor(() -> "00908".equals(state(id)));
		JSONObject o = call("predetail/querypredetailpredetailid.do", json("predetailid", id)).getJSONObject("detailinfo");
		assertEquals("不想买了", o.getString("predetailnote"));
		// The expected 5 equals the stock the product was published with.
		assertEquals(5, o.getInt("buyingrqty"));
	}

	@Test
	public void detailConfirmsReceiptAndTheBuyerRatesTheSeller() throws Exception {
		String sellerEmail = register("卖家"), seller = userId(sellerEmail), email = register("买家"), buyer = userId(email);
		// A paid order that the seller then ships with tracking number SF100 and carrier 顺丰快递,
		// both of which the detail must echo.
		String id = paidOrder(seller, buyer, "到货了");
		call("predetail/sendoutgoods.do", json("predetailid", id, "predetailexpressno", "SF100", "predetaillogistics", "顺丰快递"));
		OrderDetailActivity detail = detail(openOrders(email, R.id.layoutOrderBuy), "到货了");
		assertEquals("顺丰快递", text(detail, R.id.txtExpress));
		assertEquals("运单号：SF100", text(detail, R.id.txtExpressCode));
		assertEquals(s(R.string.receive), text(detail, R.id.btnOperation));

		click(detail, R.id.btnOperation);
		assertEquals(s(R.string.cancel_recieve_or_not), text(popupView(), R.id.txt));
		popupView().findViewById(R.id.txtOk).performClick();
		// Confirming receipt moves the order to 00907 and turns the same button into rating, so
		// one button serves both steps.
		waitFor(() -> "00907".equals(state(id)) && s(R.string.rating).equals(text(detail, R.id.btnOperation)));

		click(detail, R.id.btnOperation);
		// The rating screen is the next activity the detail started.
		RatingActivity rating = (RatingActivity) follow(detail);
		((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(4);
		((TextView) rating.findViewById(R.id.et_advice)).setText("很好");
		click(rating, R.id.btnGifts);
		// The rating screen finishing marks the end of the submit request, so the toast and server
		// checks come after it.
		waitFor(() -> rating.isFinishing());
		assertEquals(s(R.string.rating_success), toast());
		// After the rating, the server must mark the order as rated and give the seller a flower
		// log entry and a flower total matching the four stars and the note.
		assertEquals("00201", call("predetail/querypredetailpredetailid.do", json("predetailid", id)).getJSONObject("detailinfo").getString("isevaluation"));
		JSONObject log = call("flowerlog/queryflowerlogpage.do", json("userid", seller, "curPage", 1)).getJSONArray("flowerloglist").getJSONObject(0);
		assertEquals("4", log.getString("flowerqty"));
		assertEquals("很好", log.getString("flowerlognote"));
		assertEquals("4", call("user/queryuserbyid.do", json("userid", seller)).getJSONObject("userinfo").getString("userflower"));
	}

	// ---- helpers ----

	static String paidOrder(String seller, String buyer, String title) throws Exception {
		// Publishes a full-payment product at 50 and orders one unit, so paying 50.00 covers it;
		// lists show this as 实付款：￥50.00.
		String id = order(buyer, publish(seller, title, true, 50, 0, 5), true, 1);
		pay(id, "50.00");
		return id;
	}

	/**
	 * Adds shipping and the buyer's receipt on top of paidOrder; the receipt call passes the
	 * buyer's id as usersid.
	 */
	static void shippedAndReceived(String seller, String buyer, String title) throws Exception {
		String id = paidOrder(seller, buyer, title);
		call("predetail/sendoutgoods.do", json("predetailid", id, "predetailexpressno", "1", "predetaillogistics", "顺丰快递"));
		call("predetail/confirmreceipt.do", json("predetailid", id, "usersid", buyer));
	}

	static void pay(String id, String fee) throws Exception {
		// Pays an order by posting the payment notice the server takes, keyed by the order id as
		// out_trade_no, with the amount as a decimal string.
		call("payment/notify.do", json("out_trade_no", id, "total_fee", fee));
	}

	static String state(String id) throws Exception {
		// Reads processingstate, the order's status code, straight from the server so tests can
		// check what a screen action did.
		return call("predetail/querypredetailpredetailid.do", json("predetailid", id)).getJSONObject("detailinfo").getString("processingstate");
	}

	/** Logs in, opens the My tab and its orders row. */
	static Activity openOrders(AppTest t, String email, int rowId) {
		// Takes the AppTest as a parameter so the flow can run for any test instance; the instance
		// overload below passes this.
		t.login(email, "secret1");
		MainActivity main = t.openMyTab();
		click(main, rowId);
		return t.follow(main);
	}

	Activity openOrders(String email, int rowId) {
		return openOrders(this, email, rowId);
	}

	/** Opens the order detail from a list row and waits for it to load. */
	static OrderDetailActivity detail(AppTest t, View row) {
		row.performClick();
		// The detail is followed from the row's own context, which is the list activity that
		// started it.
		OrderDetailActivity detail = (OrderDetailActivity) t.follow((Activity) row.getContext());
		// Matching titles show that the detail has loaded this order, not merely opened.
		waitFor(() -> text(row, R.id.txtTitle).equals(text(detail, R.id.txtTitle)));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.scrollView1).getVisibility());
		return detail;
	}

	OrderDetailActivity detail(Activity list, String title) {
		return detail(this, row(list, title));
	}

	/** The row of title: its button reads action and its sum line sum (when given). */
	static View action(Activity a, String title, int action, String sum) {
		View row = row(a, title);
		assertEquals(s(action), text(row, R.id.btnOperation));
		if (sum != null) assertEquals(sum, text(row, R.id.txtSum));
		return row;
	}

	static View row(Activity a, String title) {
		return row(a, title, R.id.txtTitle);
	}

	/** A freshly bound row of any list on the screen whose txtTitle reads title and that holds a view with id has. */
	static View row(Activity a, String title, int has) {
		// The one-element array lets the lambda hand the row out. Scanning keeps going after a
		// match, so with duplicate titles the last match wins.
		View[] found = new View[1];
		waitFor(() -> {
			for (ListView l : lists(a.getWindow().getDecorView(), new ArrayList<>()))
				for (int i = l.getHeaderViewsCount(); i < l.getAdapter().getCount() - l.getFooterViewsCount(); i++) {
					// Passing null as convertView makes the adapter build a new row from current
					// data instead of reusing one on screen, so the text reflects the latest bind.
					View v = l.getAdapter().getView(i, null, l);
					if (v.findViewById(has) != null && title.equals(text(v, R.id.txtTitle))) found[0] = v;
				}
			return found[0] != null;
		});
		return found[0];
	}

	/** For each list on the screen, the text of view id in each row. */
	static List<List<String>> lists(Activity a, int id) {
		List<List<String>> all = new ArrayList<>();
		for (ListView l : lists(a.getWindow().getDecorView(), new ArrayList<>())) {
			List<String> texts = new ArrayList<>();
			// Each inner list holds every data row in adapter order, offscreen rows included,
			// because rows are built rather than read from the screen.
			for (int i = l.getHeaderViewsCount(); i < l.getAdapter().getCount() - l.getFooterViewsCount(); i++)
				texts.add(text(l.getAdapter().getView(i, null, l), id));
			all.add(texts);
		}
		return all;
	}

	/** The list on the screen that shows a first page of ten rows. */
	static ListView pagedList(Activity a) {
		ListView[] found = new ListView[1];
		waitFor(() -> {
			for (ListView l : lists(a.getWindow().getDecorView(), new ArrayList<>()))
				if (l.getAdapter().getCount() == 10 + l.getHeaderViewsCount() + l.getFooterViewsCount()) found[0] = l;
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Tabs are the children of ll_content1 in order, so index 2 is the third tab.
	 */
	static void tab(Activity a, int i) {
		((ViewGroup) a.findViewById(R.id.ll_content1)).getChildAt(i).performClick();
	}

	static List<ListView> lists(View v, List<ListView> out) {
		// A ListView with an adapter is collected and not searched further; one without an adapter
		// is still a ViewGroup and is descended like any other. Lists come out in depth-first
		// order.
		if (v instanceof ListView && ((ListView) v).getAdapter() != null) out.add((ListView) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	static List<String> texts(View v, int id) {
		List<String> out = new ArrayList<>();
		// Any view with the id is cast to TextView, so the id must belong only to text views;
		// matches come in depth-first order.
		if (v.getId() == id) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i), id));
		return out;
	}

	static String s(int id) {
		// Reads from the application's resources, so it needs no activity.
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
