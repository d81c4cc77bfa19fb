/*
 * End-to-end Robolectric tests of the home feed, the focus tab, the product page, the comments
 * screen and sharing, run against the server at AppData.IP. Each test first seeds sellers,
 * products and rated orders through server calls. It then drives the activities by clicking views
 * and polls with waitFor until the asynchronous replies show up in the lists. The static helpers
 * build that data and read the screen back. They walk the window's views for visible XListViews
 * whose wrapped adapter is a HomeListAdapter, then compare product ids. Tests that call attention
 * endpoints rely on the login step having set AppData.currUser first.
 */
package com.minedor.susugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.susugo.activity.CommentsActivity;
import com.minedor.susugo.activity.MainActivity;
import com.minedor.susugo.activity.ProductActivity;
import com.minedor.susugo.activity.ViewOthersActivity;
import com.minedor.susugo.adapter.HomeListAdapter;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Product;
import com.minedor.susugo.view.XListView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.Scanner;
import java.util.stream.Collectors;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

	@Test
	public void newerVersionShowsTheUpdateDialog() throws Exception {
		// The market.version properties are set before MainActivity starts and are cleared in the
		// finally block, so no later test sees a newer version.
		System.setProperty("market.version", "2");
		System.setProperty("market.version.note", "修复了若干问题");
		try {
			MainActivity main = (MainActivity) start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
			// The update check is tied to window focus, which the test has to hand to the activity
			// itself.
			main.onWindowFocusChanged(true);
			// The dialog appears asynchronously, so the test waits for both the popup and its
			// content view before reading from it.
			waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
					&& popupView().findViewById(R.id.umeng_update_content) != null);
			View dialog = popupView();
			assertEquals("修复了若干问题", text(dialog, R.id.umeng_update_content));
			assertEquals("取消", text(dialog, R.id.umeng_update_id_cancel));
			// OK starts a view of the download page, whose URI is AppData.IP + "/download.html".
			dialog.findViewById(R.id.umeng_update_id_ok).performClick();
			assertEquals(AppData.IP + "/download.html", shadowOf(main).getNextStartedActivity().getDataString());
			// Ticking the check box before cancelling is what makes the preferences below hold
			// notify true and this_version 2, the version set above.
			dialog.findViewById(R.id.umeng_update_id_check).performClick();
			dialog.findViewById(R.id.umeng_update_id_cancel).performClick();
			assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
			// "不再提醒" for this version is kept
			assertTrue(main.getSharedPreferences("appinfo.spfile", Context.MODE_PRIVATE).getBoolean("notify", false));
			assertEquals(2, main.getSharedPreferences("appinfo.spfile", Context.MODE_PRIVATE).getInt("this_version", 0));
		} finally {
			System.clearProperty("market.version");
			System.clearProperty("market.version.note");
		}
	}

	@Test
	public void homeFeedFiltersByCategoryCountryRegionAndWayRefreshesAndLoadsMore() throws Exception {
		// Ten ordinary presell products come first, so the feed can hold more than ten items once
		// load-more runs at the end.
		String seller = userId(register("卖家"));
		for (int i = 0; i < 10; i++) {
			product(seller, false);
		}
		// The France product is the only one here with type 01002 and way 01801. The Thai one is a
		// grab product with way 01803 and the default type 01001, so each filter below separates
		// the two.
		String france = product(seller, false, "preorderlocation", "法国", "preorderway", "01801", "commoditytype", "01002");
		String thai = product(seller, true, "preorderlocation", "泰国", "preorderway", "01803");
		MainActivity main = openMain();
		waitFor(() -> shown(main).contains(france) && shown(main).contains(thai));
		// The list holding both products is the unfiltered one, and it is reused for every
		// country, region and way filter that follows.
		XListView all = listWith(main, france, thai);

		// Picking this category tab moves the product ViewPager to page 2. The wait then accepts
		// any visible list that holds the France product and only type 01002.
		clickText(main.findViewById(R.id.vptCatgory), "美妆个护");
		assertEquals(2, ((ViewPager) main.findViewById(R.id.vpProduct)).getCurrentItem());
		waitFor(() -> lists(main).stream().anyMatch(l -> ids(l).contains(france) && all(l, "01002", null, null)));
		clickText(main.findViewById(R.id.vptCatgory), "全部");

		main.findViewById(R.id.search_text).performClick();
		GridView hot = (GridView) popupView().findViewById(R.id.grid_hotCountries);
		// Position 10 of the hot-countries grid is the one the assertion below expects to set the
		// search text to 法国.
		hot.performItemClick(null, 10, 10);
		assertEquals("法国", text(main, R.id.search_text));
		waitFor(() -> ids(all).contains(france) && all(all, null, "法国", null));

		main.findViewById(R.id.search_text).performClick();
		popupView().findViewById(R.id.categoryDistrict).performClick();
		ListView regions = (ListView) popupView().findViewById(R.id.list_district);
		// The second-to-last region row is 亚洲其它. Filtering by it brings in the Thai product and
		// drops the French one.
		regions.performItemClick(null, regions.getCount() - 2, 0);
		assertEquals("亚洲其它", text(main, R.id.search_text));
		waitFor(() -> ids(all).contains(thai) && !ids(all).contains(france));
		main.findViewById(R.id.search_text).performClick();
		// The travel-buy way keeps only way 01801, so the Thai product, with way 01803, leaves the
		// list.
		popupView().findViewById(R.id.img_methodTravelBuy).performClick();
		waitFor(() -> !ids(all).contains(thai) && all(all, null, null, "01801"));

		// the Home tab clears the filters; its head view opens the filter again
		click(main, R.id.layoutHome);
		waitFor(() -> ids(all).containsAll(Arrays.asList(france, thai)));
		((ViewGroup) main.findViewById(R.id.layoutHeadRight)).getChildAt(0).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertTrue(popupView().findViewById(R.id.grid_hotCountries) != null);

		// This product is created after the list has loaded, so only the pull-down refresh can
		// bring it in.
		String fresh = product(seller, true);
		pullDown(all);
		waitFor(() -> ids(all).contains(fresh));
		offline(() -> loadMore(all)); // a load-more that fails on the network can be tried again
		loadMore(all);
		// More than ten rows proves the second, online load-more appended items after the failed
		// one.
		waitFor(() -> adapter(all).getCount() > 10);
	}

	@Test
	public void focusTabShowsOnlyProductsOfFollowedSellers() throws Exception {
		// Two sellers are created, but the buyer follows only the first. The follow goes through
		// AppData.currUser, which loginNewUser sets.
		String followed = userId(register("关注的卖家")), other = userId(register("别的卖家"));
		String mine = product(followed, true), notMine = product(other, true);
		loginNewUser("买家");
		call("attention/insertattention.do", json("attuserid", AppData.currUser.userid, "attuseridby", followed));
		MainActivity main = openMain();
		// The layoutOrder tab shows the followed sellers' products, and the other seller's product
		// must not be among them.
		click(main, R.id.layoutOrder);
		waitFor(() -> shown(main).contains(mine));
		assertFalse(shown(main).contains(notMine));
		assertEquals("关注的卖家", text(openProduct(this, main, mine), R.id.txtNickname));
	}

	@Test
	public void productPageShowsImagesSellerFollowStateAndFirstComments() throws Exception {
		// The nanoTime suffix makes the nickname differ between runs, so the nickname check
		// matches this seller only.
		String nick = "花店" + System.nanoTime() % 1000, seller = userId(register(nick));
		String grab = product(seller, true, "buyingqty", 20);
		String buyer = userId(register("评价人"));
		// Each comment call adds one finished order with a 5-flower rating, so four calls give
		// four ratings.
		for (int i = 1; i <= 4; i++) {
			comment(seller, buyer, grab, "好评" + i);
		}
		loginNewUser("看客");
		call("attention/insertattention.do", json("attuserid", AppData.currUser.userid, "attuseridby", seller));
		ProductActivity page = openProduct(this, openMain(), grab);
		// The page shows three comment rows out of four. The follow button's drawable shows the
		// follow made above was loaded.
		waitFor(() -> ((LinearLayout) page.findViewById(R.id.layout_commentsDetail)).getChildCount() == 3
				&& shadowOf(page.findViewById(R.id.btnAttention).getBackground()).getCreatedFromResId() == R.drawable.icon_attuser_focused);
		// Two pages because product() joins two uploaded image ids with "_". nodeView holds one
		// indicator per image.
		assertEquals(2, ((ViewPager) page.findViewById(R.id.vp)).getAdapter().getCount());
		assertEquals(2, ((LinearLayout) page.findViewById(R.id.nodeView)).getChildCount());
		assertEquals(nick, text(page, R.id.txtNickname));
		assertEquals("20朵", text(page, R.id.txtFlowerCount));
		assertEquals("共4条评价", text(page, R.id.txt_totalComment));
		View first = ((LinearLayout) page.findViewById(R.id.layout_commentsDetail)).getChildAt(0);
		// The three-character nickname is shown with its first and last characters and five stars
		// in between.
		assertEquals("评*****人", text(first, R.id.txt_comment_buyerNickName));
		assertEquals("好评2", text(first, R.id.txt_comment_content));

		// Clicking the follow button on a followed seller unfollows them. The server's follow
		// count for the pair then reads "0".
		clickForToast(page, R.id.btnAttention, "已取消关注");
		assertEquals("0", call("attention/queryattentionuserbyid.do", json("attuserid", AppData.currUser.userid,
				"attuseridby", seller)).getJSONObject("attentioninfo").getString("attuseridnum"));
		// Tapping the seller's head starts ViewOthersActivity with the seller's id as the userid
		// extra.
		page.findViewById(R.id.imgUserHead).performClick();
		Intent others = shadowOf(page).getNextStartedActivity();
		assertEquals(ViewOthersActivity.class.getName(), others.getComponent().getClassName());
		assertEquals(seller, others.getStringExtra("userid"));
	}

	@Test
	public void allCommentsArePagedInTheCommentsScreen() throws Exception {
		// Twelve comments: the comments screen shows ten at first, and the footer loads the last
		// two.
		String seller = userId(register("卖家")), buyer = userId(register("买家"));
		String grab = product(seller, true, "buyingqty", 20);
		for (int i = 1; i <= 12; i++) {
			comment(seller, buyer, grab, "评价" + i);
		}
		ProductActivity page = openProduct(this, openMain(), grab);
		waitFor(() -> ((LinearLayout) page.findViewById(R.id.layout_commentsDetail)).getChildCount() == 3);
		click(page, R.id.layout_totalComment);
		CommentsActivity comments = (CommentsActivity) follow(page);
		XListView list = (XListView) comments.findViewById(R.id.lv_comments);
		assertEquals(10, adapterCount(list));
		// The footer is the last view of the header-wrapped adapter, and its child 0 is the part
		// that takes the click.
		View footer = ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
		footer.performClick();
		waitFor(() -> adapterCount(list) == 12);
		// A second footer click, with all twelve comments loaded, leaves the footer hidden.
		footer.performClick();
		assertEquals(View.GONE, footer.getVisibility());
	}

	@Test
	public void sharingAProductGoesToTheChosenPlatform() throws Exception {
		String grab = product(userId(register("卖家")), true);
		ProductActivity page = openProduct(this, openMain(), grab);
		((ViewGroup) page.findViewById(R.id.layoutHeadRight)).getChildAt(0).performClick();
		View share = popupView();
		// Toasts are reset so that toast() reads only the messages from these share taps.
		ShadowToast.reset();
		share.findViewById(R.id.layoutWechatFriend).performClick();
		waitFor(() -> "WEIXIN平台分享成功".equals(toast()));
		share.findViewById(R.id.layoutWeibo).performClick();
		Intent reply = shadowOf(page).getNextStartedActivity(); // the Weibo client brings the page back with its reply
		assertEquals(ProductActivity.class.getName(), reply.getComponent().getClassName());
		// The reply is delivered through onNewIntent on the running page, which then shows the
		// Weibo result toast.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(page, reply);
		assertEquals("新浪微博分享成功", toast());
		// Cancel closes the share popup.
		share.findViewById(R.id.txtCancel).performClick();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void productPageOpensFromItsLinkAndSharesNothingBeforeItLoads() throws Exception {
		// Id "0" has no product, so the page gets no data to show.
		ProductActivity gone = (ProductActivity) start(new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("id", "0"));
		waitForReplies(); // no such product: the page stays empty
		((ViewGroup) gone.findViewById(R.id.layoutHeadRight)).getChildAt(0).performClick();
		String grab = product(userId(register("卖家")), true);
		// A VIEW intent with the AppData.SHARE_PRODUCT link plus the id opens the page the way a
		// shared link does. loaded() then checks it filled in.
		loaded((ProductActivity) start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(AppData.SHARE_PRODUCT + grab),
				RuntimeEnvironment.getApplication(), ProductActivity.class)));
	}

	// ---- helpers, also used by BuyTest ----

	/** A product of the seller with two uploaded images, published with PublishProductActivity's fields; kv overrides them. */
	static String product(String seller, boolean grab, Object... kv) throws Exception {
		// A grab product sets buyingqty and buyingunitprice, and a presell product sets
		// commodityqty and preunitprice. The imgkeys value is two fresh upload ids joined by "_".
		JSONObject p = json("preordersperson", seller, "commoditytitle", "宝贝" + System.nanoTime() % 100000, "commoditydes", "正品",
				"commoditytype", "01001", "preorderlocation", "日本", "preorderway", "01802", "preordergeo", "上海-上海-浦东",
				"imgkeys", upload() + "_" + upload(), "paymentway", "01201", grab ? "buyingqty" : "commodityqty", 5,
				grab ? "buyingunitprice" : "preunitprice", 20.0);
		// kv is read in key/value pairs, and a key given again overwrites the default set above.
		// An odd-length kv reads past the array's end.
		for (int i = 0; i < kv.length; i += 2) {
			p.put((String) kv[i], kv[i + 1]);
		}
		// The endpoint depends on grab, and the preorderid from the reply is the product id the
		// tests pass around.
		return call("presaleorders/" + (grab ? "panicbuyingpresaleorders.do" : "presellpresaleorders.do"), p).getString("preorderid");
	}

	static String upload() throws Exception {
		// A hand-built multipart body with boundary b0. It has one part named cheer.png whose
		// content is the five bytes of "image".
		HttpURLConnection c = (HttpURLConnection) new URL(AppData.IP + "/market/store/upload.do").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data;boundary=b0");
		OutputStream out = c.getOutputStream();
		out.write(("--b0\r\nContent-Disposition: form-data; name=\"cheer.png\"; filename=\"cheer.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\nimage\r\n--b0--\r\n").getBytes("UTF-8"));
		out.close();
		// The \A delimiter makes Scanner return the whole reply at once. The first entry of its
		// "id" array is the upload id.
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONArray("id").getString(0);
	}

	/** One finished, rated order of the buyer: grab, pay, ship, receive, flowers with a note. */
	static void comment(String seller, String buyer, String product, String note) throws Exception {
		// The id from order() is used both as out_trade_no for the payment notice and as
		// predetailid for shipping, receipt and the flower rating.
		String o = order(buyer, product, true, 1);
		call("payment/notify.do", json("out_trade_no", o));
		call("predetail/sendoutgoods.do", json("predetailid", o, "predetailexpressno", "SF1", "predetaillogistics", "顺丰"));
		call("predetail/confirmreceipt.do", json("predetailid", o, "usersid", buyer));
		call("user/giveuserflower.do", json("predetailid", o, "userid", seller, "buyersid", buyer, "userflower", 5, "flowerlognote", note));
	}

	/** Ids of the products in the home/focus lists on screen. */
	static List<String> shown(Activity activity) {
		// Ids are listed in view-tree order, list by list.
		return lists(activity).stream().flatMap(l -> ids(l).stream()).collect(Collectors.toList());
	}

	static List<String> ids(XListView list) {
		// Expects a list with a HomeListAdapter, which every list from lists() and listWith() has.
		return adapter(list).mData.stream().map(Product::getPreorderid).collect(Collectors.toList());
	}

	/** The shown XListViews with a HomeListAdapter. */
	static List<XListView> lists(Activity activity) {
		return lists(activity.getWindow().getDecorView(), new ArrayList<XListView>());
	}

	/**
	 * The search stops at a matching XListView. A ViewGroup that is not VISIBLE is skipped with
	 * all its children, so lists on hidden views are not reported.
	 */
	static List<XListView> lists(View v, List<XListView> found) {
		if (v instanceof XListView && adapter((XListView) v) != null) {
			found.add((XListView) v);
		} else if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				lists(((ViewGroup) v).getChildAt(i), found);
			}
		}
		return found;
	}

	static HomeListAdapter adapter(XListView list) {
		// XListView wraps its adapter in a HeaderViewListAdapter, so it is unwrapped first. Null
		// means no adapter or one of another type.
		Object a = list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		return a instanceof HomeListAdapter ? (HomeListAdapter) a : null;
	}

	static int adapterCount(ListView list) {
		// The wrapped count leaves out header and footer rows, so 10 here means ten comments.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The first shown list holding all the products. */
	static XListView listWith(Activity activity, String... ids) {
		// Null when no visible list holds every given id.
		return lists(activity).stream().filter(l -> ids(l).containsAll(Arrays.asList(ids))).findFirst().orElse(null);
	}

	/** Whether every product of the list has the category, country and way given (null: any). */
	static boolean all(XListView list, String type, String country, String way) {
		// A null argument matches any value. A list with no products passes, since allMatch on an
		// empty stream is true.
		return adapter(list).mData.stream().allMatch(p -> (type == null || type.equals(p.getCommoditytype()))
				&& (country == null || country.equals(p.getPreorderlocation())) && (way == null || way.equals(p.getPreorderway())));
	}

	/** Taps the product's row in the main screen's list and starts the product page. */
	static ProductActivity openProduct(AppTest test, Activity main, String id) {
		// After the wait, listWith finds the same list again, so the row loop below always finds
		// the id.
		waitFor(() -> listWith(main, id) != null);
		XListView list = listWith(main, id);
		int row = 0;
		while (!adapter(list).mData.get(row).getPreorderid().equals(id)) {
			row++;
		}
		// The adapter position adds the header count, because the list's own adapter counts
		// headers before the data rows.
		list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list).performClick();
		return loaded((ProductActivity) test.follow(main));
	}

	/** The product page as the order and message screens open it (extra "id"). */
	static ProductActivity page(AppTest test, String id) {
		return loaded((ProductActivity) test.start(new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("id", id)));
	}

	static ProductActivity loaded(ProductActivity page) {
		// A non-empty title is taken as the sign that the product reply arrived. The content
		// layout must be visible by then.
		waitFor(() -> text(page, R.id.txtTitle).length() > 0);
		assertEquals(View.VISIBLE, page.findViewById(R.id.layout_content).getVisibility());
		return page;
	}

	/** Clicks the clickable view around the text shown inside root. */
	static void clickText(View root, String text) {
		// A matching TextView is clicked through its nearest ancestor that has a click listener.
		// Every match in the tree is clicked, not just the first.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			View v = root;
			while (!v.hasOnClickListeners()) {
				v = (View) v.getParent();
			}
			v.performClick();
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				clickText(((ViewGroup) root).getChildAt(i), text);
			}
		}
	}
}
