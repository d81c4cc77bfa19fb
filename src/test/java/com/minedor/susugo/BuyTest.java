/*
 * Tests buying through the real screens. The flows are booking a presale product in the amount
 * popup, grabbing in GrabActivity and paying through PayTask, prices by payment way, the need for
 * an address and a pay account, and stock limits. Products and competing orders are created
 * directly on the server with HomeTest.product and AppTest.order, while the buyer acts through the
 * UI. Results are then read back from the server with detail and lastOrder. PayTask.gateway is set
 * to paymentService only inside try/finally blocks; left null, PayTask answers unpaid and the app
 * reports a failed payment.
 */
package com.minedor.susugo;

import static com.minedor.susugo.HomeTest.page;
import static com.minedor.susugo.HomeTest.product;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alipay.sdk.app.PayTask;
import com.minedor.susugo.activity.GrabActivity;
import com.minedor.susugo.activity.MainActivity;
import com.minedor.susugo.activity.MyActivitySecond;
import com.minedor.susugo.activity.OrderDetailActivity;
import com.minedor.susugo.activity.ProductActivity;
import com.minedor.susugo.activity.SetUserAccountActivity;
import com.minedor.susugo.app.AppData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BuyTest extends AppTest {

	@Test
	public void bookingAPresaleProductLowersItsStockAndOpensMyOrders() throws Exception {
		// A presale product with 5 in stock, listed by a new seller who never logs in.
		String presale = product(userId(register("卖家")), false, "commodityqty", 5);
		loginNewUser("买家");
		MainActivity main = openMain();
		ProductActivity page = HomeTest.openProduct(this, main, presale);
		assertEquals("预订", text(page, R.id.btnBuy));
		click(page, R.id.btnBuy);
		View amount = popupView();
		amount.findViewById(R.id.btnPlus).performClick();
		// The count starts at 1, so two taps make it 3.
		amount.findViewById(R.id.btnPlus).performClick();
		ShadowToast.reset();
		amount.findViewById(R.id.btnOK).performClick();
		waitFor(() -> "预订成功".equals(toast()));
		assertTrue(page.isFinishing());
		// After booking, the product page finishes and MainActivity opens the orders screen with
		// action 2.
		Intent orders = shadowOf(main).getNextStartedActivity();
		assertEquals(MyActivitySecond.class.getName(), orders.getComponent().getClassName());
		assertEquals(2, orders.getIntExtra("action", 0));
		JSONObject p = detail(presale);
		// After the order of 3, the server holds 3 in commodityhqty and 2 in commodityqtyrqty,
		// which add up to the stock of 5.
		assertEquals(3, p.getInt("commodityhqty"));
		assertEquals(2, p.getInt("commodityqtyrqty"));
	}

	@Test
	public void grabbingWithTheDefaultAddressThenPayingMovesTheOrderOn() throws Exception {
		String grab = product(userId(register("卖家")), true, "buyingqty", 5, "buyingunitprice", 20.0);
		// The buyer has a default address and an Alipay account before logging in, so GrabActivity
		// fills in the address itself.
		String buyer = buyer(true);
		ProductActivity page = HomeTest.openProduct(this, openMain(), grab);
		click(page, R.id.btnBuy);
		GrabActivity g = (GrabActivity) follow(page);
		assertEquals("上海市上海市浦东新区世纪大道1号", text(g, R.id.txtAddr));
		// One tap raises the quantity from 1 to 2, which the stored order confirms below.
		click(g, R.id.btnPlus);
		typeIn(g, R.id.edtNote, "周末送");
		click(g, R.id.btnBuy);
		assertEquals("抢订成功，是否立即付款？", text(payPopup().getContentView(), R.id.txt));
		ShadowToast.reset();
		payPopup().getContentView().findViewById(R.id.txtOk).performClick();
		waitFor(() -> "支付失败".equals(toast())); // PayTask answers unpaid
		JSONObject unpaid = lastOrder(buyer);
		// The order is stored in state "00902" even though payment failed, and the grab stock
		// drops from 5 to 3.
		assertEquals("00902", unpaid.getString("processingstate"));
		assertEquals(2, unpaid.getInt("predetailqty"));
		assertEquals("周末送", unpaid.getString("predetailnote"));
		assertEquals("13800000000", unpaid.getString("userphone"));
		assertEquals(3, detail(grab).getInt("buyingrqty"));

		// The gateway now reports the payment to the server and answers 9000, so the app reports
		// success.
		PayTask.gateway = BuyTest::paymentService;
		try {
			click(g, R.id.btnBuy);
			ShadowToast.reset();
			payPopup().getContentView().findViewById(R.id.txtOk).performClick();
			waitFor(() -> "付款已提交，请等待卖家发货".equals(toast()));
		} finally {
			PayTask.gateway = null;
		}
		JSONObject paid = lastOrder(buyer);
		// A full payment moves the order to "00903". GrabActivity then opens the order's detail by
		// predetailid and finishes.
		assertEquals("00903", paid.getString("processingstate"));
		Intent detail = shadowOf(g).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(paid.getString("predetailid"), detail.getStringExtra("id"));
		assertTrue(g.isFinishing());
	}

	@Test
	public void grabNeedsAnAddressChosenOnTheAddressScreenAndAPayAccount() throws Exception {
		// A grab product created without a stock override.
		String grab = product(userId(register("卖家")), true);
		String buyer = buyer(false);
		GrabActivity g = grab(grab);
		// With no address chosen, buying stops at a toast before anything else is checked.
		clickForToast(g, R.id.btnBuy, "请选择收货地址");
		// The address is added on the server only now, so the screen learns of it only through the
		// address chooser.
		address(buyer);
		click(g, R.id.layoutReceiptAddressParent);
		Activity addresses = follow(g);
		ListView list = (ListView) addresses.findViewById(R.id.listReceiptAddres);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// Choice mode returns the tapped address; its result is fed back to GrabActivity as
		// onActivityResult would receive it.
		list.performItemClick(null, 0, 0);
		shadowOf(g).receiveResult(addresses.getIntent(), shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
		assertEquals("张三", text(g, R.id.txtName));
		// With an address but no pay account, the app shows a toast, opens SetUserAccountActivity
		// and sends no order.
		clickForToast(g, R.id.btnBuy, "请先绑定支付宝账户");
		assertEquals(SetUserAccountActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, call("predetail/querypredetailbuyerskey.do", json("userid", buyer)).getJSONArray("list").length());
	}

	@Test
	public void grabPricesFollowThePaymentWayAndADepositPaymentLeavesTheBalanceDue() throws Exception {
		String seller = userId(register("卖家"));
		// Two grab products: one paid in full at 20 each, the other at 30 each with a deposit of
		// 10 under payment way "01202".
		String full = product(seller, true, "buyingqty", 3, "buyingunitprice", 20.0);
		String deposit = product(seller, true, "buyingqty", 3, "buyingunitprice", 30.0, "paymentway", "01202", "preorderdeposit", 10.0);
		String buyer = buyer(true);

		GrabActivity g = grab(full);
		// The stock is 3, so three taps go 1, 2, 3, and the last is ignored at the cap; the price
		// is then 3 × 20 = 60.
		for (int i = 0; i < 3; i++) {
			click(g, R.id.btnPlus);
		}
		assertEquals("3", text(g, R.id.btnCount));
		assertEquals("全款：￥60.00", text(g, R.id.txtPrice3));
		assertEquals("实付：￥60.00", text(g, R.id.txtPrice));
		// The protocol checkbox appears only for deposit payment.
		assertEquals(View.GONE, g.findViewById(R.id.layout_protocol).getVisibility());
		click(g, R.id.btnMinus);
		click(g, R.id.btnMinus);
		click(g, R.id.btnMinus);
		// Three taps on minus go 3, 2, 1; the count never drops below 1.
		assertEquals("1", text(g, R.id.btnCount));

		GrabActivity d = grab(deposit);
		click(d, R.id.btnPlus);
		// With 2 units: deposit 2 × 10 = 20, balance 2 × (30 − 10) = 40, total 60, and the amount
		// paid now is the deposit.
		assertEquals("定金：￥20.00", text(d, R.id.txtPrice1));
		assertEquals("尾款：￥40.00", text(d, R.id.txtPrice2));
		assertEquals("先付定金：￥20.00", text(d, R.id.txtPrice));
		assertEquals("合计：￥60.00", text(d, R.id.txtAllPrice));
		click(d, R.id.chk_protocol);
		// Unchecking the protocol disables buying; the next click checks it again.
		assertFalse(d.findViewById(R.id.btnBuy).isEnabled());
		click(d, R.id.chk_protocol);
		PayTask.gateway = BuyTest::paymentService;
		try {
			click(d, R.id.btnBuy);
			ShadowToast.reset();
			payPopup().getContentView().findViewById(R.id.txtOk).performClick();
			waitFor(() -> "付款已提交，请等待卖家发货".equals(toast()));
		} finally {
			PayTask.gateway = null;
		}
		// A paid deposit leaves the order in "00904", not the "00903" of a full payment.
		assertEquals("00904", lastOrder(buyer).getString("processingstate"));
	}

	@Test
	public void amountPopupStaysWithinTheStockAndSoldOutProductsCannotBeBought() throws Exception {
		// A second buyer who orders straight on the server, taking stock while the popup is open.
		String seller = userId(register("卖家")), other = userId(register("别的买家"));
		String presale = product(seller, false, "commodityqty", 3);
		loginNewUser("买家");
		ProductActivity page = page(this, presale);
		click(page, R.id.btnBuy);
		View amount = popupView();
		amount.findViewById(R.id.btnMinus).performClick();
		// Minus at 1 keeps the count at 1, and four taps on plus stop at the stock of 3.
		assertEquals("1", text(amount, R.id.btnCount));
		for (int i = 0; i < 4; i++) {
			amount.findViewById(R.id.btnPlus).performClick();
		}
		assertEquals("3", text(amount, R.id.btnCount));
		order(other, presale, false, 2);
		ShadowToast.reset();
		amount.findViewById(R.id.btnOK).performClick();
		// The other buyer took 2 of 3, so the server rejects the 3 requested and the toast names
		// the 1 left.
		waitFor(() -> "库存不足，剩余1".equals(toast()));

		order(other, presale, false, 1);
		// Once the last unit is taken, the page shows "已订完" with buying disabled; the same holds
		// for a grab product.
		assertBuyDisabled(page(this, presale), "已订完");
		String grab = product(seller, true, "buyingqty", 1);
		order(other, grab, true, 1);
		assertBuyDisabled(page(this, grab), "已订完");
		ProductActivity own = page(this, product(AppData.currUser.userid, true));
		// On the user's own product the buy button stays "抢订" but is disabled, and the contact and
		// follow buttons are hidden.
		assertBuyDisabled(own, "抢订");
		assertEquals(View.INVISIBLE, own.findViewById(R.id.btnContactSeller).getVisibility());
		assertEquals(View.INVISIBLE, own.findViewById(R.id.btnAttention).getVisibility());
	}

	// ---- helpers ----

	/** The payment service: reports the payment to the server as Alipay's notify does, and answers 9000. */
	static String paymentService(String orderInfo) {
		try {
			// Posts the order's out_trade_no and total_fee to payment/notify.do, so the server
			// records the payment before the app reads the answer.
			call("payment/notify.do", json("out_trade_no", field(orderInfo, "out_trade_no"), "total_fee", field(orderInfo, "total_fee")));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// resultStatus={9000} is the answer that makes the app report a successful payment.
		return "resultStatus={9000};memo={};result={" + orderInfo + "}";
	}

	static String field(String orderInfo, String name) {
		// Reads the quoted value of name="…" from the order string; the field must be present or
		// the test fails.
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(orderInfo);
		assertTrue(m.find());
		return m.group(1);
	}

	/** A new buyer, logged in through the login screen; with a default address and an Alipay account if asked. */
	String buyer(boolean ready) throws Exception {
		// The user id is fetched through the server's login calls, so the address and account
		// exist before the app's login loads the user.
		String email = register("买家"), buyer = userId(email);
		if (ready) {
			address(buyer);
			call("useraccount/insertuseraccount.do", json("userid", buyer, "usraccno", "buyer@mail.example", "usraccname", "张三",
					"usracctype", "02101"));
		}
		login(email, "secret1");
		if (ready) {
			// Login loads the pay account asynchronously; this waits until it belongs to this
			// buyer and not to an earlier user.
			waitFor(() -> AppData.getPayAccount() != null && buyer.equals(AppData.getPayAccount().userid));
		} else {
			AppData.setPayAccount(null); // the app start may have loaded the previous test user's account
		}
		return buyer;
	}

	/** An address with the fields Add_Edit_AddressActivity sends (AddressController). */
	static void address(String buyer) throws Exception {
		// Stored on the server only, with the same address that GrabActivity shows and that
		// AppTest.order sends.
		call("useraddr/insertuseraddr.do", json("userid", buyer, "username", "张三", "userphone", "13800000000", "addrprovince", "上海市",
				"addrcity", "上海市", "addrdistrict", "浦东新区", "addr", "世纪大道1号", "addrzipcode", "200120"));
	}

	/**
	 * Opens the product page, taps buy and returns the GrabActivity it starts.
	 */
	GrabActivity grab(String product) {
		ProductActivity page = page(this, product);
		click(page, R.id.btnBuy);
		return (GrabActivity) follow(page);
	}

	/** The pay-now popup once it shows. */
	static PopupWindow payPopup() {
		// The popup must be showing and hold txtOk before the test can confirm it.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing()
				&& popupView().findViewById(R.id.txtOk) != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static JSONObject detail(String product) throws Exception {
		// The product as the server holds it, stock counters included.
		return call("presaleorders/querypresaleorderbyid.do", json("preorderid", product)).getJSONObject("preorderinfo");
	}

	static JSONObject lastOrder(String buyer) throws Exception {
		// The first entry of the buyer's order list on the server.
		return call("predetail/querypredetailbuyerskey.do", json("userid", buyer)).getJSONArray("list").getJSONObject(0);
	}

	static void assertBuyDisabled(ProductActivity page, String label) {
		// Checks both the label and that the buy button is disabled.
		assertEquals(label, text(page, R.id.btnBuy));
		assertFalse(page.findViewById(R.id.btnBuy).isEnabled());
	}
}
