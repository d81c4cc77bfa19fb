package com.minedor.susugo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import android.widget.EditText;

import com.minedor.susugo.activity.LoginActivity;
import com.minedor.susugo.activityhelper.UserController;
import com.minedor.susugo.app.AppData;

import java.io.InputStream;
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
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the market server replacement before the app's classes load and drives the real screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final MarketServer server;
	private static final AtomicInteger accounts = new AtomicInteger();

	static {
		String running = System.getProperty("market.ip");
		server = running == null ? MarketServer.start(0) : null;
		if (server != null) {
			System.setProperty("market.ip", server.baseUrl());
		}
	}

	@Before
	public void loggedOut() {
		AppData.isLogin = false;
		AppData.currUser = null;
		AppData.userSessionId = null;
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
}
