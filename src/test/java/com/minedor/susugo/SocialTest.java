/*
 * Drives the social screens end to end under Robolectric against a running backend. Each test
 * first sets up users, follows, products and orders through `call`. It then logs in and walks the
 * UI: search, profiles, the My tab counters, the following and fan lists, and flower logs. It
 * checks icons, toasts and the counts that come back from the server. The private helpers at the
 * end find rows by nickname in lists whose adapters are wrapped for headers, read drawable
 * resource ids through shadows, and wrap the endpoints used for setup.
 */
package com.minedor.susugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.susugo.activity.FlowerLogActivity;
import com.minedor.susugo.activity.MainActivity;
import com.minedor.susugo.activity.SearchUsernickActivity;
import com.minedor.susugo.activity.UserListActivity;
import com.minedor.susugo.activity.ViewOthersActivity;
import com.minedor.susugo.app.AppData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SocialTest extends AppTest {

	/**
	 * A per-run prefix (for example "n123456") so every nickname a test registers differs from
	 * earlier runs; searches such as `tag + "u"` can then expect an exact hit count.
	 */
	private final String tag = "n" + System.nanoTime() % 1000000;

	/** Tab 1's search icon; ten a page, more on load; no hit says so; My tab's icon opens it too. */
	@Test
	public void searchUsers() {
		// Eleven matching users, so the first page holds 10 and loading more adds exactly the
		// eleventh.
		for (int i = 0; i < 11; i++) {
			register(tag + "u" + i);
		}
		loginNewUser("finder");
		SearchUsernickActivity s = searchFromFocusTab();
		ListView list = search(s, tag + "u", 10);
		s.onLoadMore();
		// `onLoadMore` appends to the same wrapped adapter, so the count grows from 10 to 11
		// without a new list.
		waitFor(() -> inner(list).getCount() == 11);
		// A nickname nobody has gives zero rows and the no-result toast.
		search(s, tag + "nobody", 0);
		waitFor(() -> s.getString(R.string.msg_no_result).equals(toast()));

		Activity my = openMyTab();
		click(my, R.id.iv_icon1);
		assertTrue(follow(my) instanceof SearchUsernickActivity);
	}

	/** Follow and unfollow from a profile; counts change on the server; mutual shows. */
	@Test
	public void followFromProfile() throws Exception {
		// `register` returns the login email, which `login` uses later with password "secret1";
		// the id comes from a nickname search instead.
		String other = userid(register(tag + "star"), tag + "star");
		loginNewUser(tag + "fan");
		String me = AppData.currUser.userid;
		ViewOthersActivity profile = profileFromSearch(tag + "star");
		// Waiting for the header nickname as well as the icon means the profile's own info has
		// arrived, not only the follow-state reply.
		waitFor(() -> icon(profile, R.id.iv_icon2) == R.drawable.icon_attuser_nofocused_white
				&& (tag + "star").equals(((TextView) profile.findViewById(R.id.txtHead)).getText().toString()));
		click(profile, R.id.txtNotify);
		// With no buyer notice set, tapping the notice opens a popup; the shadow application hands
		// back the latest one, which shows the placeholder text.
		View notice = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("(该用户没有添加买家须知)", ((TextView) notice.findViewById(R.id.txtNoticeContent)).getText().toString());
		click(profile, R.id.iv_icon2);
		waitFor(() -> icon(profile, R.id.iv_icon2) == R.drawable.icon_attuser_focused_white);
		assertEquals(profile.getString(R.string.msg_add_focus_ok), toast());
		// The server returns counts as strings, so one follow shows up as "1" in both users'
		// records and in the cached current user.
		assertEquals("1", user(other).getString("attuseridbynum"));
		assertEquals("1", user(me).getString("attentionnum"));
		assertEquals("1", AppData.currUser.attentionnum);

		// The star now follows back on the server; a freshly opened profile must therefore show
		// the mutual icon.
		call("attention/insertattention", new JSONObject().put("attuserid", other).put("attuseridby", me));
		ViewOthersActivity again = profile(other);
		// the icon takes taps once the profile's own reply (the nickname) is in; the two replies come in either order
		waitFor(() -> icon(again, R.id.iv_icon2) == R.drawable.icon_attuser_eachfocused_white
				&& (tag + "star").equals(((TextView) again.findViewById(R.id.txtHead)).getText().toString()));
		click(again, R.id.iv_icon2);
		waitFor(() -> icon(again, R.id.iv_icon2) == R.drawable.icon_attuser_nofocused_white);
		assertEquals(again.getString(R.string.msg_cancel_focus_ok), toast());
		assertEquals("0", user(other).getString("attuseridbynum"));
		assertEquals("0", AppData.currUser.attentionnum);
	}

	/** My tab's counters open my following and my fans; the row icons follow and unfollow. */
	@Test
	public void myFollowingAndFans() throws Exception {
		String email = register(tag + "me");
		String me = userid(email, tag + "me");
		// `follow(a, b)` makes `a` a follower of `b`. The setup below gives me two following (b
		// and d) and two fans (c and d), with d mutual.
		String b = userid(register(tag + "b"), tag + "b"), c = userid(register(tag + "c"), tag + "c"),
				d = userid(register(tag + "d"), tag + "d");
		follow(me, b);
		follow(c, me);
		follow(me, d);
		follow(d, me);
		login(email, "secret1");
		MainActivity main = openMyTab();
		assertEquals("2", ((TextView) main.findViewById(R.id.tv_attentionnum)).getText().toString());

		click(main, R.id.ll_attentionnum);
		UserListActivity following = (UserListActivity) follow(main);
		assertEquals(main.getString(R.string.msg_attuser2), ((TextView) following.findViewById(R.id.txtHead)).getText().toString());
		ListView list = rows(following, R.id.xlv_attuser, 2);
		assertEquals(R.drawable.icon_attuser_eachfocused, stateOf(list, tag + "d"));
		assertEquals(R.drawable.icon_attuser_focused, stateOf(list, tag + "b"));
		tapState(list, tag + "b");
		waitFor(() -> stateOf(list, tag + "b") == R.drawable.icon_attuser_nofocused);
		// Once b is unfollowed, the server's relation lookup from me to b reports 0.
		assertEquals("0", call("attention/queryattentionuserbyid", new JSONObject().put("attuserid", me).put("attuseridby", b))
				.getJSONObject("attentioninfo").getString("attuseridnum"));
		offline(() -> pullDown(list)); // a refresh that fails on the network stops its spinner
		assertFalse(loading(list));

		click(main, R.id.ll_attuseridbynum);
		UserListActivity fans = (UserListActivity) follow(main);
		ListView fanList = rows(fans, R.id.xlv_myfans, 2);
		assertEquals(R.drawable.icon_attuser_eachfocused, stateOf(fanList, tag + "d"));
		assertEquals(R.drawable.icon_attuser_nofocused, stateOf(fanList, tag + "c"));
		// Following c back turns that row mutual. It gives c one fan and brings my following count
		// back to 2, after unfollowing b had left it at 1.
		tapState(fanList, tag + "c");
		waitFor(() -> stateOf(fanList, tag + "c") == R.drawable.icon_attuser_eachfocused);
		assertEquals("1", user(c).getString("attuseridbynum"));
		assertEquals("2", AppData.currUser.attentionnum);
		offline(() -> pullDown(fanList));
		assertFalse(loading(fanList));
	}

	/** Another user's profile shows their products and buyer notice; the two guards. */
	@Test
	public void othersProfile() throws Exception {
		String seller = userid(register(tag + "shop"), tag + "shop");
		// The seller's buyer notice; the profile must show it inline and in the popup.
		call("user/setusernote", new JSONObject().put("userid", seller).put("usernote", "只发顺丰"));
		publish(seller, tag + "包包");
		loginNewUser(tag + "guest");
		ViewOthersActivity profile = profileFromSearch(tag + "shop");
		waitFor(() -> (tag + "shop").equals(((TextView) profile.findViewById(R.id.txtHead)).getText().toString()));
		assertTrue(((TextView) profile.findViewById(R.id.txtNotify)).getText().toString().contains("只发顺丰"));
		ListView products = (ListView) profile.findViewById(R.id.lv_myproduct);
		waitFor(() -> products.getAdapter() != null && inner(products).getCount() == 1);
		View row = inner(products).getView(0, null, products);
		assertEquals(tag + "包包", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
		click(profile, R.id.txtNotify);
		View notice = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("只发顺丰", ((TextView) notice.findViewById(R.id.txtNoticeContent)).getText().toString());

		// Opening my own profile finishes at once with a toast instead of loading.
		Activity self = profile(AppData.currUser.userid);
		assertTrue(self.isFinishing());
		assertEquals("这是您自己", toast());
		click(profile("x" + seller), R.id.txtNotify); // a profile whose info never comes: no notice to show
		// Logged out, any other user's profile also finishes at once with its own toast.
		loggedOut();
		Activity guest = profile(seller);
		assertTrue(guest.isFinishing());
		assertEquals("未登录不能查看他人信息", toast());
	}

	/** A buyer's flowers for a finished order show in My tab → flowers. */
	@Test
	public void flowersReceived() throws Exception {
		String email = register(tag + "seller");
		String seller = userid(email, tag + "seller");
		String buyer = userid(register(tag + "buyer"), tag + "buyer");
		String product = publish(seller, "花瓶");
		// Walks one order through the same steps the app's flow takes: create it, report payment,
		// ship, confirm receipt, then give flowers. Only the last step feeds the count checked
		// below.
		String order = call("predetail/rushorder", new JSONObject().put("preorderid", product).put("usersid", buyer).put("predetailqty", 1))
				.getJSONObject("predetail").getString("predetailid");
		// Base body shared by the later calls; each one parses a fresh copy with `new
		// JSONObject(o.toString())`, so fields added for one call never leak into the next.
		JSONObject o = new JSONObject().put("predetailid", order);
		call("payment/notify", new JSONObject().put("out_trade_no", order)); // as the payment service reports it
		call("predetail/sendoutgoods", new JSONObject(o.toString()).put("predetailexpressno", "SF1").put("predetaillogistics", "顺丰"));
		call("predetail/confirmreceipt", new JSONObject(o.toString()).put("usersid", buyer));
		// the fields RatingActivity hands UserController.giftsFlwer
		call("user/giveuserflower", new JSONObject(o.toString()).put("userid", seller).put("buyersid", buyer)
				.put("userflower", 4).put("flowerlognote", "好"));

		login(email, "secret1");
		MainActivity main = openMyTab();
		// Four flowers from one gift show as "4" on the My tab.
		waitFor(() -> "4".equals(((TextView) main.findViewById(R.id.tv_userflower)).getText().toString()));
		click(main, R.id.ll_userflower);
		FlowerLogActivity log = (FlowerLogActivity) follow(main);
		ListView list = (ListView) log.findViewById(R.id.xlv_flowerlog);
		waitFor(() -> list.getAdapter() != null && inner(list).getCount() == 1);
		View row = inner(list).getView(0, null, list);
		assertEquals(tag + "buyer", ((TextView) row.findViewById(R.id.tv_buyer)).getText().toString());
		// The row's count text is the `flower_count2` format filled with "4".
		assertEquals(String.format(log.getString(R.string.flower_count2), "4"), ((TextView) row.findViewById(R.id.tv_count)).getText().toString());
		offline(() -> pullDown(list));
		assertFalse(loading(list));
	}

	/** A profile's product list from none to two; a reused row takes its new product's trip fields. */
	@Test
	public void othersProductsFromNoneToSome() throws Exception {
		String seller = userid(register(tag + "shop"), tag + "shop");
		loginNewUser(tag + "guest");
		ListView products = (ListView) profile(seller).findViewById(R.id.lv_myproduct);
		waitFor(() -> products.getAdapter() != null && inner(products).getCount() == 1);
		// An empty product list still has one row, the "no product" placeholder; it is kept for
		// reuse as a convertView.
		View none = inner(products).getView(0, null, products); // "no product"
		AppTest.publish(seller, "行程", false, 100, 0, 5); // a trip (01801)
		call("presaleorders/panicbuyingpresaleorders", new JSONObject().put("preordersperson", seller).put("commoditytitle", "现货")
				.put("buyingqty", 2).put("buyingunitprice", 99).put("preorderlocation", "法国").put("preorderway", "01802"));
		pullDown(products);
		waitFor(() -> inner(products).getCount() == 2);
		// Recycles views as a scrolling list would: the placeholder view becomes the spot row,
		// then that spot row becomes the trip row. The trip's title and visible date prove each
		// trip field is rebound rather than left from the reused view.
		View spot = inner(products).getView(0, none, products), trip = inner(products).getView(1, spot, products);
		assertEquals("行程", ((TextView) trip.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(View.VISIBLE, trip.findViewById(R.id.tv_date).getVisibility());
	}

	/** Scrolled down and back up, then refreshed to a shorter list, the profile's products scroll on. */
	@Test
	public void othersProductsRefreshToAShorterList() throws Exception {
		String seller = userid(register(tag + "shop"), tag + "shop");
		List<String> ids = new ArrayList<>();
		// Locations "地0"…"地8" plus three "同地" give 12 products but 10 cards, matching the count
		// awaited below.
		for (int i = 0; i < 12; i++) { // the three newest share a trip card, each other one has its own
			ids.add(call("presaleorders/panicbuyingpresaleorders", new JSONObject().put("preordersperson", seller).put("commoditytitle", "p" + i)
					.put("buyingqty", 2).put("buyingunitprice", 99).put("preorderlocation", i < 9 ? "地" + i : "同地")).getString("preorderid"));
		}
		loginNewUser(tag + "guest");
		ListView products = (ListView) profile(seller).findViewById(R.id.lv_myproduct);
		waitFor(() -> products.getAdapter() != null && inner(products).getCount() == 10);
		// Scrolls from the last card back to the first, idling the main looper each step so every
		// row is laid out and bound.
		for (int row = 9; row >= 0; row--) {
			products.setSelection(row);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Cancelling products 2 to 11 leaves p0 and p1, two cards of their own.
		for (String id : ids.subList(2, 12)) {
			call("presaleorders/cancelorder", new JSONObject().put("preorderid", id));
		}
		pullDown(products);
		waitFor(() -> inner(products).getCount() == 2);
		// Scrolling to the second card of the shorter list must not throw; the test has no other
		// assertion.
		products.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Search rows: none, following and mutual icons, and what a tap on each does. */
	@Test
	public void followStates() throws Exception {
		String email = register(tag + "me");
		String me = userid(email, tag + "me");
		String none = userid(register(tag + "x0"), tag + "x0"), following = userid(register(tag + "x1"), tag + "x1"),
				mutual = userid(register(tag + "x2"), tag + "x2");
		follow(me, following);
		follow(me, mutual);
		follow(mutual, me);
		login(email, "secret1");
		// Following x1 and x2 and followed by x2, my search rows show the three icon states.
		ListView list = search(searchFromFocusTab(), tag + "x", 3);
		assertEquals(R.drawable.icon_attuser_nofocused, stateOf(list, tag + "x0"));
		assertEquals(R.drawable.icon_attuser_focused, stateOf(list, tag + "x1"));
		assertEquals(R.drawable.icon_attuser_eachfocused, stateOf(list, tag + "x2"));
		// A tap follows a user shown as none, and unfollows a mutual one.
		tapState(list, tag + "x0");
		waitFor(() -> stateOf(list, tag + "x0") == R.drawable.icon_attuser_focused);
		tapState(list, tag + "x2");
		waitFor(() -> stateOf(list, tag + "x2") == R.drawable.icon_attuser_nofocused);
		assertEquals("1", user(none).getString("attuseridbynum"));
		assertEquals("0", user(mutual).getString("attuseridbynum"));
		assertEquals("2", user(me).getString("attentionnum"));
	}

	/**
	 * Goes through Tab 1 (`layoutOrder`); the first child of its header's right side is the search
	 * icon.
	 */
	private SearchUsernickActivity searchFromFocusTab() {
		MainActivity main = openMain();
		click(main, R.id.layoutOrder);
		((ViewGroup) main.findViewById(R.id.layoutHeadRight)).getChildAt(0).performClick();
		return (SearchUsernickActivity) follow(main);
	}

	/**
	 * Submits the nickname through the keyboard's Done action. It returns once the wrapped adapter
	 * holds exactly `hits` rows, headers excluded.
	 */
	private ListView search(SearchUsernickActivity s, String nick, int hits) {
		EditText et = (EditText) s.findViewById(R.id.et_usernick);
		et.requestFocus();
		shadowOf(s).setCurrentFocus(et); // Robolectric keeps its own focus record
		et.setText(nick);
		et.onEditorAction(EditorInfo.IME_ACTION_DONE);
		ListView list = (ListView) s.findViewById(R.id.xlv_others);
		waitFor(() -> list.getAdapter() != null && inner(list).getCount() == hits);
		return list;
	}

	private ViewOthersActivity profileFromSearch(String nick) {
		ListView list = search(searchFromFocusTab(), nick, 1);
		// List positions count header views, so the first data row's position is the header count.
		list.performItemClick(inner(list).getView(0, null, list), list.getHeaderViewsCount(), 0);
		return (ViewOthersActivity) follow((Activity) list.getContext());
	}

	private ViewOthersActivity profile(String userid) {
		// Opens a profile directly by the "userid" extra, skipping search.
		return (ViewOthersActivity) start(new Intent(RuntimeEnvironment.getApplication(), ViewOthersActivity.class).putExtra("userid", userid));
	}

	private static ListView rows(Activity a, int id, int n) {
		ListView list = (ListView) a.findViewById(id);
		waitFor(() -> list.getAdapter() != null && inner(list).getCount() == n);
		return list;
	}

	/**
	 * The list wraps its adapter to add header or footer views; counts and rows come from the
	 * wrapped adapter.
	 */
	private static ListAdapter inner(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static View row(ListView list, String nick) {
		for (int i = 0; i < inner(list).getCount(); i++) {
			// A row is built fresh with no convertView each time, so it reflects the adapter's
			// current data rather than what is on screen.
			View v = inner(list).getView(i, null, list);
			if (nick.equals(((TextView) v.findViewById(R.id.tv_usernick)).getText().toString())) {
				return v;
			}
		}
		// Fails the test when no row carries that nickname.
		throw new AssertionError("no row " + nick);
	}

	private static int stateOf(ListView list, String nick) {
		// The shadow records which drawable resource made the image, so it can be compared with
		// `R.drawable` ids.
		return shadowOf(((ImageView) row(list, nick).findViewById(R.id.iv_currState)).getDrawable()).getCreatedFromResId();
	}

	private static void tapState(ListView list, String nick) {
		row(list, nick).findViewById(R.id.iv_currState).performClick();
	}

	private static int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String userid(String email, String nick) throws Exception {
		// The first search hit, which the per-run tag keeps unique; the email argument is not
		// used.
		return call("attention/searchattention", new JSONObject().put("usernickname", nick)).getJSONArray("list").getJSONObject(0).getString("userid");
	}

	private static JSONObject user(String id) throws Exception {
		return call("user/queryuserbyid", new JSONObject().put("userid", id)).getJSONObject("userinfo");
	}

	private static void follow(String a, String b) throws Exception {
		// Makes `a` follow `b`.
		call("attention/insertattention", new JSONObject().put("attuserid", a).put("attuseridby", b));
	}

	private static String publish(String seller, String title) throws Exception {
		// Two units at 99 each, located in 日本; returns the new product's id.
		return call("presaleorders/panicbuyingpresaleorders", new JSONObject().put("preordersperson", seller).put("commoditytitle", title)
				.put("buyingqty", 2).put("buyingunitprice", 99).put("preorderlocation", "日本")).getString("preorderid");
	}
}
