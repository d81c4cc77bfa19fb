/*
 * Robolectric tests of the account screens reached from the My tab: avatar, nickname, buyer
 * notice, pay-account binding, feedback, static pages and cache clearing. Most tests log in a
 * fresh user, open a screen by clicking its row, type input, and check both the toast and the
 * result; serverUser() re-reads the user from the server so local AppData and stored values can be
 * compared. Camera and cropper results are simulated by answerWithPicture, and the avatar test
 * first registers MediaScanner under the media store authority so the platform's scan request has
 * a provider to reach.
 */
package com.minedor.susugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minedor.susugo.activity.MainActivity;
import com.minedor.susugo.activity.NoticeActivity;
import com.minedor.susugo.activity.ProtocolActivity;
import com.minedor.susugo.activity.SetUserAccountActivity;
import com.minedor.susugo.app.AppData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Avatar, nickname, buyer notice, pay account, feedback, static screens, cache. */
public class SettingsTest extends AppTest {

	/**
	 * Resolves a string resource through the application, so expected texts follow the app's
	 * resources.
	 */
	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Needs a logged-in user: it reads AppData.currUser.userid and returns the server's userinfo
	 * object.
	 */
	private static JSONObject serverUser() throws Exception {
		return call("user/queryuserbyid.do", json("userid", AppData.currUser.userid)).getJSONObject("userinfo");
	}

	/** My tab → the row → the screen it opens. */
	private Activity row(int id) {
		MainActivity main = openMyTab();
		click(main, id);
		return follow(main);
	}

	/** The camera or the cropper: writes a real PNG where the request asks for it and answers OK. */
	private static void answerWithPicture(Activity from, Intent request, Uri output) throws Exception {
		File file = new File(output.getPath());
		// The output path may point into a directory that does not exist yet.
		file.getParentFile().mkdirs();
		BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		// Sets a single pixel on an otherwise black 400×400 image before writing it out.
		img.setRGB(10, 10, 0xE8541E);
		try (FileOutputStream out = new FileOutputStream(file)) {
			ImageIO.write(img, "png", out);
		}
		shadowOf(from).receiveResult(request, Activity.RESULT_OK, new Intent());
	}

	/** The system's media scanner: the platform asks it to scan a file Uri handed to the camera (targetSdk < 30). */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Answers any call with a file Uri for the given path under EXTRA_STREAM; the other
		 * methods return empty values.
		 */
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void newAvatarFromTheCameraIsCroppedUploadedAndServed() throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		loginNewUser("头像");
		Activity setting = row(R.id.layoutMyContent);
		click(setting, R.id.layoutFavicon);
		popupView().findViewById(R.id.btnGallery).performClick();
		// The gallery button starts a pick request; it gets no answer, and the camera path is
		// tested next.
		assertEquals(Intent.ACTION_PICK, shadowOf(setting).getNextStartedActivity().getAction());
		click(setting, R.id.layoutFavicon);
		popupView().findViewById(R.id.btnCamera).performClick();
		Intent camera = shadowOf(setting).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(setting).receiveResult(camera, Activity.RESULT_CANCELED, null); // no picture taken: no cropper
		assertNull(shadowOf(setting).getNextStartedActivity());
		// The camera's output Uri comes from EXTRA_OUTPUT, while the cropper's comes from an
		// "output" extra.
		answerWithPicture(setting, camera, (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Intent crop = shadowOf(setting).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		answerWithPicture(setting, crop, (Uri) crop.getParcelableExtra("output"));
		// Upload is done when the local avatar turns into a URL on the server's address; that URL
		// must match the server's record and return bytes.
		waitFor(() -> AppData.currUser.userhead.startsWith(AppData.IP));
		assertEquals(AppData.currUser.userhead, serverUser().getString("userhead"));
		try (InputStream in = new URL(AppData.currUser.userhead).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
	}

	@Test
	public void nicknameMustNotBeEmpty() throws Exception {
		loginNewUser("昵称");
		Activity setting = row(R.id.layoutMyContent);
		assertEquals("昵称", text(setting, R.id.et_nickname));
		click(setting, R.id.et_nickname);
		Activity nick = follow(setting);
		// A nickname of only spaces is treated as blank.
		typeIn(nick, R.id.et_curNick, "  ");
		clickForToast(nick, R.id.btn_ok, text(R.string.msg_blank_nickname));
		typeIn(nick, R.id.et_curNick, "改过的昵称");
		clickForToast(nick, R.id.btn_ok, text(R.string.msg_set_nickname_ok));
		assertTrue(nick.isFinishing());
		assertEquals("改过的昵称", AppData.currUser.usernickname);
		assertEquals("改过的昵称", serverUser().getString("usernickname"));
	}

	@Test
	public void buyerNoticeIsSaved() throws Exception {
		assertEquals("", text(start(new Intent(RuntimeEnvironment.getApplication(), NoticeActivity.class)), R.id.et_notice)); // restored with no user
		loginNewUser("须知");
		Activity setting = row(R.id.layoutMyContent);
		click(setting, R.id.layoutNotice);
		Activity notice = follow(setting);
		typeIn(notice, R.id.et_notice, "每周五统一发货");
		clickForToast(notice, R.id.btn_ok, text(R.string.msg_notice_save));
		assertTrue(notice.isFinishing());
		assertEquals("每周五统一发货", AppData.currUser.usernote);
		assertEquals("每周五统一发货", serverUser().getString("usernote"));
	}

	@Test
	public void myTabKeepsOneSettingsPanelWhenRecreated() {
		loginNewUser("旋转");
		MainActivity main = openMyTab();
		main.recreate(); // as on rotation: the screen starts again from the home tab alone
		waitFor(() -> MainActivity.mInstance != main);
		shadowOf(Looper.getMainLooper()).idle();
		// After recreation the content holder has exactly one child, the home tab.
		assertEquals(1, ((ViewGroup) MainActivity.mInstance.findViewById(R.id.contentView)).getChildCount());
		click(MainActivity.mInstance, R.id.layoutMy);
		// Opening the My tab again must leave one child fragment, not a copy added by each
		// creation.
		assertEquals(1, MainActivity.mInstance.myFragment.getChildFragmentManager().getFragments().size());
	}

	@Test
	public void bindTheAlipayAccountWhenPublishingAsksForItThenUnbindIt() throws Exception {
		loginNewUser("支付宝");
		MainActivity main = openMain();
		click(main, R.id.txtPublish);
		assertEquals(text(R.string.please_bind_payaccount), toast());
		SetUserAccountActivity account = (SetUserAccountActivity) follow(main);
		waitFor(() -> account.findViewById(R.id.layout_bind).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, account.findViewById(R.id.layout_linked_error).getVisibility());
		// Run in order: empty account, an account that fails the check, then a valid phone number;
		// only the last succeeds and finishes the screen.
		String[][] cases = {{"", "张三", text(R.string.msg_blank_account)},
				{"zhangsan", "张三", text(R.string.msg_account_check)},
				{"13800138000", "张三", text(R.string.msg_bind_account_ok)}};
		for (String[] c : cases) {
			typeIn(account, R.id.et_account, c[0]);
			typeIn(account, R.id.et_name, c[1]);
			clickForToast(account, R.id.btn_bind, c[2]);
		}
		assertTrue(account.isFinishing());
		assertEquals("13800138000", AppData.getPayAccount().usraccno);
		click(main, R.id.txtPublish); // the gate lets publishing go on now
		assertNotNull(popupView().findViewById(R.id.imgTravelType));

		click(main, R.id.layoutMy);
		click(main, R.id.layoutBindAlipay);
		Activity bound = follow(main);
		waitFor(() -> bound.findViewById(R.id.layout_unbind).getVisibility() == View.VISIBLE);
		// The bound account is masked: 13800138000 keeps its first two and last two digits, with
		// seven stars between.
		assertEquals("13*******00", text(bound, R.id.tv_account));
		assertEquals("张三", text(bound, R.id.tv_name));
		click(bound, R.id.btn_unbind);
		// Confirms the unbind in the popup; afterwards both the local pay account and the server's
		// usraccno are gone.
		popupView().findViewById(R.id.btn_presell).performClick();
		waitFor(() -> text(R.string.msg_unbind_account_ok).equals(toast()));
		assertNull(AppData.getPayAccount());
		assertFalse(call("useraccount/queryuseraccountvalid.do", json("userid", AppData.currUser.userid))
				.getJSONObject("accountuser").has("usraccno"));
	}

	@Test
	public void feedbackMustNotBeEmpty() {
		loginNewUser("反馈");
		Activity advice = row(R.id.layoutFeedback);
		clickForToast(advice, R.id.btn_ok, text(R.string.please_input_advice));
		typeIn(advice, R.id.et_notice, "希望增加更多国家");
		clickForToast(advice, R.id.btn_ok, text(R.string.msg_thanks_for_advice));
		assertTrue(advice.isFinishing());
	}

	@Test
	public void staticScreensNoticeVersionAndCustomerServicePhone() {
		loginNewUser("关于");
		MainActivity main = openMyTab();
		assertEquals("当前版本 1.0", text(main, R.id.txtVersion));
		click(main, R.id.layoutNotify);
		assertEquals(text(R.string.msg_use_notice), ((TextView) popupView().findViewById(R.id.txtTitle)).getText().toString());
		// The dial number is loaded in the background, so the support dialog is used only once it
		// is set.
		waitFor(() -> AppData.service_phone != null);
		click(main, R.id.layoutSupport);
		popupView().findViewById(R.id.txtCallPhone).performClick();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + AppData.service_phone, dial.getData().toString());
		// Each pair is a row and the title its screen must show; the about screen also shows both
		// contact strings joined.
		int[][] screens = {{R.id.layoutAboutUs, R.string.msg_about_us}, {R.id.layoutService, R.string.msg_service_proc},
				{R.id.layoutBindWechatpay, R.string.msg_bind_wechatpay}};
		for (int[] s : screens) {
			click(main, s[0]);
			Activity screen = follow(main);
			assertEquals(text(s[1]), text(screen, R.id.txtHead));
			if (s[0] == R.id.layoutAboutUs) {
				assertEquals(text(R.string.msg_contact1) + text(R.string.msg_contact2), text(screen, R.id.tv_middle1));
			}
		}
		Activity protocol = start(new Intent(main, ProtocolActivity.class));
		assertEquals(text(R.string.protocol_title), text(protocol, R.id.txtHead));
		click(protocol, R.id.imgBack);
		assertTrue(protocol.isFinishing());
	}

	@Test
	public void clearTheCacheAfterConfirming() throws Exception {
		loginNewUser("缓存");
		// A 3000-byte file in the cache gives the size label something to drop when cleared.
		File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img/x.bin");
		cached.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[3000]);
		}
		MainActivity main = openMyTab();
		String before = text(main, R.id.txtCache);
		click(main, R.id.layoutClearCache);
		View confirm = popupView();
		assertEquals(text(R.string.msg_clean_cache_or_not), ((TextView) confirm.findViewById(R.id.txt)).getText().toString());
		// Cancelling the confirmation must leave the cache untouched.
		confirm.findViewById(R.id.txtCancel).performClick();
		assertTrue(cached.exists());
		click(main, R.id.layoutClearCache);
		popupView().findViewById(R.id.txtOk).performClick();
		assertFalse(cached.exists());
		// After clearing, the file is gone and the size label has changed.
		assertFalse(before.equals(text(main, R.id.txtCache)));
	}
}
