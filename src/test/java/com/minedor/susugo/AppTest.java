package com.minedor.susugo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.susugo.activity.LoginActivity;
import com.minedor.susugo.activityhelper.UserController;
import com.minedor.susugo.activityhelper.OrderDetailActivity_helper;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.db.IMUser_IMLogDBHelper;
import com.minedor.susugo.db.UserInfo_DBHelper;
import com.minedor.susugo.im.XmppConnectionManager;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.UploadImageUtil;
import com.minedor.susugo.utils.UserAccountUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import market.MarketServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Starts the market server replacement before the app's classes load and drives the real screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RealSleep.class)
public abstract class AppTest {

	/** The host keeps real time where the app sleeps (the 10-second loading timeout), as a device does. */
	@Implements(android.os.SystemClock.class)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	protected static final MarketServer server;
	private static final AtomicInteger accounts = new AtomicInteger();

	static {
		String running = System.getProperty("market.ip");
		server = running == null ? MarketServer.start(0) : null;
		if (server != null) {
			System.setProperty("market.ip", server.baseUrl());
		}
	}

	/** Each test is a new process: Robolectric keeps static fields, so those the app keeps are cleared. */
	@Before
	public void loggedOut() throws Exception {
		AppData.isLogin = false;
		AppData.currUser = null;
		AppData.userSessionId = null;
		AppData.setPayAccount(null);
		for (Class<?> c : new Class<?>[] { UserAccountUtils.class, UserInfo_DBHelper.class, IMUser_IMLogDBHelper.class,
				XmppConnectionManager.class, OrderDetailActivity_helper.class, UploadImageUtil.class }) {
			set(c, "mInstance", null);
		}
		set(NetworkUtil.class, "mImageLoader", null);
	}

	/** Replies still on the way belong to the ended test's process. */
	@After
	public void stopNetwork() throws Exception {
		Field queue = NetworkUtil.class.getDeclaredField("mQueue");
		queue.setAccessible(true);
		((RequestQueue) queue.get(null)).cancelAll(new RequestQueue.RequestFilter() {
			public boolean apply(Request<?> request) {
				return true;
			}
		});
		((RequestQueue) queue.get(null)).stop();
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper and waits for the network until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out");
	}

	/** The app as the launcher starts it. */
	protected Activity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull(intent);
		return start(intent);
	}

	protected Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the activity to start another one, and starts it. */
	protected Activity follow(final Activity from) {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return start(next[0]);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Sends a request to the market server the way NetworkUtil does and returns the reply. */
	public static JSONObject call(String path, JSONObject json) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(AppData.IP + "/market/business/" + path).openConnection();
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(("json=" + URLEncoder.encode(URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8")).getBytes("UTF-8"));
			out.close();
			InputStream in = c.getInputStream();
			String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			return new JSONObject(body);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A new account on the server: returns its e-mail; the password is "secret1". */
	public static String register(String nickname) {
		String email = "user" + accounts.incrementAndGet() + "x" + System.nanoTime() % 100000 + "@mail.example";
		Map<String, String> aes = UserController.getAESKeyAndTransformPwd("secret1", email);
		try {
			JSONObject reply = call("user/insertuser.do", new JSONObject().put("userlongid", email)
					.put("userpass", aes.get("AESPwd")).put("usernickname", nickname).put("instanceid", aes.get("AESKey")));
			if (reply.getInt("flag") != 0) {
				throw new AssertionError(reply.toString());
			}
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
		return email;
	}

	/** Logs in through the login screen, as a person would. */
	public LoginActivity login(String email, String pwd) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edtEmail)).setText(email);
		((EditText) login.findViewById(R.id.edtPwd)).setText(pwd);
		click(login, R.id.btnLogin);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppData.isLogin && AppData.currUser != null;
			}
		});
		return login;
	}

	/** A new user, logged in. */
	public String loginNewUser(String nickname) {
		String email = register(nickname);
		login(email, "secret1");
		return email;
	}

	/** The app as a returning user starts it (guide already seen): launcher → Welcome → MainActivity. */
	protected com.minedor.susugo.activity.MainActivity openMain() {
		RuntimeEnvironment.getApplication().getSharedPreferences("appinfo.spfile", Context.MODE_PRIVATE).edit().putInt("guide_version", 1).commit();
		return (com.minedor.susugo.activity.MainActivity) follow(launch());
	}

	/** MainActivity with the My tab open (log in first); the tab's rows are found on it by id. */
	protected com.minedor.susugo.activity.MainActivity openMyTab() {
		com.minedor.susugo.activity.MainActivity main = openMain();
		click(main, R.id.layoutMy);
		return main;
	}

	/** Runs the static block above (server start, market.ip) before Robolectric creates the app, which reads AppData.IP. */
	@org.junit.BeforeClass
	public static void serverBeforeApp() {
	}

	/** The server's user id of an account, signed in the way UserAccountUtils does (no screens). */
	public static String userId(String email) throws Exception {
		String key = "k" + System.nanoTime(), md5 = com.minedor.susugo.utils.TransformMD5.encodeByMD5("secret1");
		String enc = call("user/userencrypt.do", new JSONObject().put("key", key)).getString("encrypt");
		return call("user/loginuser.do", new JSONObject().put("userlongid", email).put("key", key)
				.put("userpass", com.minedor.susugo.utils.TransformMD5.encodeByMD5(md5 + enc))).getJSONObject("usersinfo").getString("userid");
	}

	/** The seller publishes a presale (grab false) or grab product with PublishProductActivity's fields; deposit > 0 means 01202. */
	public static String publish(String seller, String title, boolean grab, double price, double deposit, int qty) throws Exception {
		JSONObject p = new JSONObject().put("preordersperson", seller).put("commoditytitle", title).put("commoditydes", title)
				.put("commoditytype", "01001").put("preorderlocation", "日本").put("preorderway", "01801")
				.put("paymentway", deposit > 0 ? "01202" : "01201").put("preorderdeposit", deposit)
				.put(grab ? "buyingqty" : "commodityqty", qty).put(grab ? "buyingunitprice" : "preunitprice", price);
		return call("presaleorders/" + (grab ? "panicbuyingpresaleorders.do" : "presellpresaleorders.do"), p).getString("preorderid");
	}

	/** The buyer books (presale) or grabs qty of a product with ProductActivity_helper's/GrabActivity_helper's fields; returns the predetailid. */
	public static String order(String buyer, String preorderid, boolean grab, int qty) throws Exception {
		JSONObject o = new JSONObject().put("usersid", buyer).put("preorderid", preorderid).put("predetailqty", qty)
				.put("predetailaddress", "上海市浦东新区世纪大道1号").put("userphone", "13800000000").put("username", "张三")
				.put("postcode", "200120").put("predetailnote", "");
		JSONObject r = call("predetail/" + (grab ? "rushorder.do" : "makeorder.do"), o);
		return grab ? r.getJSONObject("predetail").getString("predetailid") : r.getString("predetailid");
	}

	/** A JSONObject of key, value pairs. */
	public static JSONObject json(Object... kv) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	/** The content of the popup window shown last (MyPopWindow and plain PopupWindow). */
	protected static View popupView() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The text of a TextView of the activity. */
	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of a TextView inside the view. */
	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Types text into an EditText of the activity. */
	protected static void typeIn(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Clicks the view and waits until the given toast is shown (toasts shown before the click do not count). */
	protected static void clickForToast(Activity activity, int id, String text) {
		ShadowToast.reset();
		click(activity, id);
		waitFor(() -> text.equals(toast()));
	}

	/** Runs the step with the market server holding every request, as on a lost network, until the app's requests have failed. */
	protected static void offline(Runnable step) {
		waitForReplies();
		synchronized (server) {
			step.run();
			waitForReplies();
		}
	}

	/** Drags the list down twice from its top, as a finger does: the first drag scrolls it to the top, the second starts a refresh. */
	protected static void pullDown(ListView list) {
		long t = android.os.SystemClock.uptimeMillis();
		for (int i = 0; i < 6; i++) {
			int action = new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }[i % 3];
			list.onTouchEvent(MotionEvent.obtain(t, t, action, 10, action == MotionEvent.ACTION_DOWN ? 10 : 800, 0));
		}
	}

	/** Taps the list's "load more" footer. */
	protected static void loadMore(ListView list) {
		((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0).performClick();
	}

	/** Whether the list's refresh header or load-more footer still shows its progress. */
	protected static boolean loading(ListView list) {
		return list.findViewById(R.id.xlistview_header_progressbar).getVisibility() == View.VISIBLE
				|| list.findViewById(R.id.xlistview_footer_progressbar).getVisibility() == View.VISIBLE;
	}

	/** Waits until every request the app has sent has had its reply handled, as when a screen has finished loading. */
	protected static void waitForReplies() {
		waitFor(() -> {
			Field queue = NetworkUtil.class.getDeclaredField("mQueue"), current = RequestQueue.class.getDeclaredField("mCurrentRequests");
			queue.setAccessible(true);
			current.setAccessible(true);
			java.util.Set<?> requests = (java.util.Set<?>) current.get(queue.get(null));
			synchronized (requests) {
				return requests.isEmpty();
			}
		});
	}
}
