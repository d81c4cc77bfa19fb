/*
 * Robolectric tests of publishing products, run against the server. The publish screen is opened
 * from the main screen, a photo is added through gallery and crop or through CameraActivity, and
 * category and country are chosen before publishing. Each stored product is then read back with
 * server queries. Other tests edit, convert, take down and delete products from MyActivitySecond,
 * and check the toasts an incomplete form gives. Results of started activities are fed back by
 * hand with receiveResult, so each helper takes the next started intent in order. The
 * stub.location property, set per test, is what the stored preordergeo is checked against.
 */
package com.minedor.susugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.susugo.activity.CameraActivity;
import com.minedor.susugo.activity.ChoiceCountryActivity;
import com.minedor.susugo.activity.LoginActivity;
import com.minedor.susugo.activity.MainActivity;
import com.minedor.susugo.activity.MyActivitySecond;
import com.minedor.susugo.activity.PublishProductActivity;
import com.minedor.susugo.activity.PublishSuccessActivity;
import com.minedor.susugo.activity.SetUserAccountActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.utils.UploadImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PublishTest extends AppTest {

	/**
	 * Clearing the property both before and after each test keeps a location set in one test from
	 * reaching another.
	 */
	@Before
	@After
	public void noLocation() {
		System.clearProperty("stub.location");
	}

	@Test
	public void publishSpotFromMainWithGalleryPhotoCategoryCountryAndLocation() throws Exception {
		// The three comma-separated parts come back from the server joined with "-", as the
		// preordergeo check below shows.
		System.setProperty("stub.location", "广东省,深圳市,南山区");
		payingUser("spot");
		PublishProductActivity a = openPublish(R.id.imgLocalType);
		galleryPhoto(a);
		// Index 2 of the category grid is stored as commoditytype 01003, checked below.
		category(a, 2);
		click(a, R.id.radioGrab);
		// The all-in-one option hides the deposit field, and the advance option shows it again so
		// the deposit of 30 can be typed.
		click(a, R.id.txtRadioAll);
		assertEquals(View.GONE, a.findViewById(R.id.advanceLayout).getVisibility());
		click(a, R.id.txtRadioAdvance);
		typeIn(a, R.id.edtTitle, "Spot bag");
		typeIn(a, R.id.edtExplan, "new");
		typeIn(a, R.id.edtCount, "2");
		typeIn(a, R.id.edtAllPrice, "99.5");
		typeIn(a, R.id.edtAdvance, "30");
		// Row 1 of the Asia list is 中国香港.
		country(a, R.id.txtAsia, 1);
		assertEquals("中国香港", ((TextView) a.findViewById(R.id.txtCountry)).getText().toString());
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // prices are rounded the same with a decimal comma
		try {
			publish(a);
		} finally {
			Locale.setDefault(locale);
		}
		PublishSuccessActivity done = (PublishSuccessActivity) follow(a);
		String id = done.getIntent().getStringExtra("product_id");
		JSONObject p = product(id);
		// Publishing from the local-type button stores status 00802 and way 01802. With a deposit,
		// paymentway is 01202 and preorderdeposit is 30.
		assertEquals("00802", p.getString("preorderstatus"));
		assertEquals("01802", p.getString("preorderway"));
		assertEquals("01003", p.getString("commoditytype"));
		assertEquals("广东省-深圳市-南山区", p.getString("preordergeo"));
		assertEquals("01202", p.getString("paymentway"));
		assertEquals(30, p.getDouble("preorderdeposit"), 0);
		InputStream photo = new URL(p.getJSONArray("imglist").getString(0)).openStream();
		// The crop file written by galleryPhoto is a PNG, yet the stored image starts with the
		// JPEG start-of-image bytes.
		assertEquals(0xff, photo.read());
		assertEquals(0xd8, photo.read()); // the JPEG the app uploaded
		photo.close();
		// The success screen's right button opens the product page with the new id as the "id"
		// extra.
		click(done, R.id.btnRight);
		assertEquals(id, shadowOf(done).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void publishTripBookingWithCameraPhotoTripDatesAndHotCountry() throws Exception {
		payingUser("trip");
		PublishProductActivity a = openPublish(R.id.imgTravelType);
		// A guide dialog with the navi_publish drawable comes first and must close when dismissed.
		ImageView navi = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.img);
		assertEquals(R.drawable.navi_publish, shadowOf(navi.getBackground()).getCreatedFromResId());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dismiss2).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Then a notice popup appears. Confirming it stores false under the key 01801 in
		// PUBLISH_PRODUCT_NOTICE.
		View notice = popupView();
		assertNotNull(notice.findViewById(R.id.txtNoticeContent));
		notice.findViewById(R.id.btn_sure).performClick();
		assertFalse(a.getSharedPreferences("PUBLISH_PRODUCT_NOTICE", Context.MODE_PRIVATE).getBoolean("01801", true));

		click(a, R.id.imgAddPhoto);
		popupView().findViewById(R.id.btnCamera).performClick();
		// The camera intent's action ends with the file path the shot is saved to.
		Intent shoot = shadowOf(a).getNextStartedActivity();
		assertTrue(shoot.getAction().endsWith("/susugo/photo.jpg"));
		// Facing 0 and 1 are the back and front cameras in Camera.CameraInfo, so both must be
		// registered before the handover button can switch.
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, shoot).setup().recreate().get(); // as after a rotation
		// Exactly one child in contentLayout after recreate, not one per creation.
		assertEquals(1, ((ViewGroup) cam.findViewById(R.id.contentLayout)).getChildCount());
		TextView flash = (TextView) cam.findViewById(R.id.btnFlash);
		click(cam, R.id.btnHandover);
		// One handover switches to the front camera, which hides the flash button. A second
		// switches back and shows it.
		assertEquals(View.INVISIBLE, flash.getVisibility()); // front camera: no flash
		click(cam, R.id.btnHandover);
		assertEquals(View.VISIBLE, flash.getVisibility());
		flash.performClick();
		assertEquals("闪光灯开", flash.getText().toString());
		click(cam, R.id.btnHandover);
		click(cam, R.id.btnHandover);
		assertEquals("自动闪光", flash.getText().toString()); // the back camera opens again with auto flash
		// Taking a shot shows the preview layout. Going back returns to the camera, and the second
		// shot is accepted with imgOk, which finishes the activity with a result.
		click(cam, R.id.btnCamera);
		assertEquals(View.VISIBLE, cam.findViewById(R.id.layoutHas).getVisibility());
		click(cam, R.id.imgBack);
		assertEquals(View.VISIBLE, cam.findViewById(R.id.layoutCameraContent).getVisibility());
		click(cam, R.id.btnCamera);
		click(cam, R.id.imgOk);
		assertTrue(cam.isFinishing());
		// The camera's result is handed to the publish screen as Android would deliver it.
		shadowOf(a).receiveResult(shoot, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());

		category(a, 1);
		click(a, R.id.radioBook);
		typeIn(a, R.id.edtTitle, "Trip cream");
		typeIn(a, R.id.edtExplan, "from Tokyo");
		typeIn(a, R.id.edtCount, "3");
		typeIn(a, R.id.edtBookPrice, "120");
		// Next year keeps the trip start in the future. A start of 02-03 with a duration of 5 days
		// ends on 02-07, since the start day counts as day one: 3 + 5 - 1 = 7.
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		click(a, R.id.txtStartDate);
		View picker = popupView();
		((NumberPicker) picker.findViewById(R.id.numberPickerYear)).setValue(year);
		((NumberPicker) picker.findViewById(R.id.numberPickerMonth)).setValue(2);
		((NumberPicker) picker.findViewById(R.id.numberPickerDay)).setValue(3);
		picker.findViewById(R.id.btnNext).performClick();
		typeIn(a, R.id.edtDuration, "5");
		click(a, R.id.txtCountry);
		Intent request = shadowOf(a).getNextStartedActivity();
		// The country screen is started from the intent that the publish screen asked for.
		// Hot-country position 2 is stored as 日本.
		ChoiceCountryActivity c = (ChoiceCountryActivity) start(request);
		AdapterView<?> hot = (AdapterView<?>) c.findViewById(R.id.gd_hotCounty);
		hot.performItemClick(hot.getAdapter().getView(2, null, hot), 2, 0);
		shadowOf(a).receiveResult(request, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		publish(a);
		PublishSuccessActivity done = (PublishSuccessActivity) follow(a);
		JSONObject p = product(done.getIntent().getStringExtra("product_id"));
		assertEquals("00801", p.getString("preorderstatus"));
		assertEquals("日本", p.getString("preorderlocation"));
		assertEquals(year + "-02-03 00:00:00.0", p.getString("preorderstartdate"));
		assertEquals(year + "-02-07 00:00:00.0", p.getString("preorderenddate"));
		assertEquals(120, p.getDouble("preunitprice"), 0);

		// The left button starts another publish with the same way, 01801.
		click(done, R.id.btnLeft);
		Intent again = shadowOf(done).getNextStartedActivity();
		assertEquals(PublishProductActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("01801", again.getStringExtra("preorderway"));
	}

	@Test
	public void saveDraftThenEditItAndPublishItAsSpotFromMyProducts() throws Exception {
		payingUser("draft");
		PublishProductActivity a = openPublish(R.id.imgLocalGoods);
		galleryPhoto(a);
		category(a, 0);
		typeIn(a, R.id.edtTitle, "Tea set");
		typeIn(a, R.id.edtExplan, "unused");
		typeIn(a, R.id.edtCount, "1");
		typeIn(a, R.id.edtBookPrice, "30");
		country(a, R.id.txtOther, 0);
		publish(a);
		PublishSuccessActivity done = (PublishSuccessActivity) follow(a);
		// For this way the success screen hides its share section.
		assertEquals(View.GONE, done.findViewById(R.id.layoutShare).getVisibility());
		// The right button here leads to MyActivitySecond rather than the product page.
		click(done, R.id.btnRight);
		MyActivitySecond mine = (MyActivitySecond) follow(done);

		// The greedy .* strips everything up to the last "id=", leaving the first image's id.
		String first = product(done.getIntent().getStringExtra("product_id")).getJSONArray("imglist").getString(0).replaceAll(".*id=", "");
		// The edit button's intent carries the draft's status, 00805.
		Intent edit = button(mine, "Tea set", R.id.btn_left);
		assertEquals("00805", edit.getStringExtra("preorderstatus"));
		PublishProductActivity e = (PublishProductActivity) start(edit);
		final EditText title = (EditText) e.findViewById(R.id.edtTitle);
		// The edit form fills in from the server, so the test waits for a title before changing
		// it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().length() > 0;
			}
		});
		assertEquals(View.VISIBLE, e.findViewById(R.id.scrollView1).getVisibility());
		title.setText("Tea set for two");
		galleryPhoto(e); // a second photo: only it is uploaded, then merged after the first
		publish(e);
		// Saving the edit finishes the screen. Its result goes back to the list so the renamed row
		// appears.
		waitFor(finished(e));
		shadowOf(mine).receiveResult(edit, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		// The middle button offers two choices: presell is disabled, and current sale starts the
		// publish screen in spot mode.
		row(mine, "Tea set for two").findViewById(R.id.btn_middle).performClick();
		View choose = popupView();
		assertFalse(choose.findViewById(R.id.btn_presell).isEnabled());
		choose.findViewById(R.id.btn_currsell).performClick();
		Intent spot = shadowOf(mine).getNextStartedActivity();
		// An empty province part is dropped, giving 杭州市-西湖区 below.
		System.setProperty("stub.location", ",杭州市,西湖区");
		final PublishProductActivity s = (PublishProductActivity) start(spot);
		// The price field is filled from the server only after the product loads.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) s.findViewById(R.id.edtAllPrice)).getText().length() > 0;
			}
		});
		click(s, R.id.radioAll);
		publish(s);
		PublishSuccessActivity converted = (PublishSuccessActivity) follow(s);
		// A converted product gets success text publish_success_hint3.
		assertEquals(s.getString(R.string.publish_success_hint3), ((TextView) converted.findViewById(R.id.textView1)).getText().toString());
		JSONObject p = product(converted.getIntent().getStringExtra("product_id"));
		assertEquals("00802", p.getString("preorderstatus"));
		assertEquals("Tea set for two", p.getString("commoditytitle"));
		assertEquals("杭州市-西湖区", p.getString("preordergeo"));
		// The stored product has two images, and the first is still the one uploaded with the
		// draft.
		assertEquals(2, p.getJSONArray("imglist").length());
		assertTrue(p.getJSONArray("imglist").getString(0).endsWith("id=" + first));
	}

	@Test
	public void takeDownAPublishedProductAndDeleteADraftFromMyProducts() throws Exception {
		// newProduct posts as AppData.currUser, so the login must come first.
		loginNewUser("seller");
		String img = upload();
		// An empty end date stores the product without trip dates.
		String book = newProduct("00801", "Lamp", img, "");
		final String draft = newProduct("00805", "Old draft", img, "");
		MainActivity main = openMyTab();
		click(main, R.id.layoutMyPublishProducts);
		final MyActivitySecond mine = (MyActivitySecond) follow(main);
		// A recreated copy of the screen must also hold a single child in contentLayout.
		MyActivitySecond rotated = Robolectric.buildActivity(MyActivitySecond.class, mine.getIntent()).setup().recreate().get();
		assertEquals(1, ((ViewGroup) rotated.findViewById(R.id.contentLayout)).getChildCount()); // as after a rotation
		// For a booked product the middle button starts a spot conversion, carrying its id and
		// status 00802.
		Intent toSpot = button(mine, "Lamp", R.id.btn_middle);
		assertEquals(book, toSpot.getStringExtra("preorderid"));
		assertEquals("00802", toSpot.getStringExtra("preorderstatus"));

		// The right button of a published product asks to take it down. Confirming stores status
		// 00806 and then disables that button.
		row(mine, "Lamp").findViewById(R.id.btn_right).performClick();
		assertEquals(mine.getString(R.string.msg_undercarriage_confirm_book_grab), ((TextView) popupView().findViewById(R.id.txt)).getText().toString());
		popupView().findViewById(R.id.txtOk).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mine.getString(R.string.undercarridge_success).equals(toast());
			}
		});
		assertEquals("00806", product(book).getString("preorderstatus"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !row(mine, "Lamp").findViewById(R.id.btn_right).isEnabled();
			}
		});

		// For a draft the same right button asks to delete it instead.
		row(mine, "Old draft").findViewById(R.id.btn_right).performClick();
		assertEquals(mine.getString(R.string.delete_product_or_not), ((TextView) popupView().findViewById(R.id.txt)).getText().toString());
		popupView().findViewById(R.id.txtOk).performClick();
		// The server is polled until the query for the draft stops returning flag 0.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return AppTest.call("presaleorders/querypresaleorderbyid.do", new JSONObject().put("preorderid", draft)).getInt("flag") != 0;
			}
		});
		final ListView list = (ListView) mine.findViewById(R.id.lv_myproduct);
		offline(() -> pullDown(list)); // a refresh that fails on the network stops its spinner
		assertFalse(loading(list));
	}

	@Test
	public void publishRefusesAnIncompleteForm() throws Exception {
		MainActivity main = openMain();
		// Publishing while logged out starts LoginActivity.
		click(main, R.id.txtPublish);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		loginNewUser("checks");
		// Logged in without a payment account, publish shows a toast and starts
		// SetUserAccountActivity.
		click(main, R.id.txtPublish);
		assertEquals(main.getString(R.string.please_bind_payaccount), toast());
		assertEquals(SetUserAccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		bindPayAccount("checks");
		PublishProductActivity a = openPublish(R.id.imgTravelType);
		// Each publish fails on the first missing part: the photo, then the booking fields.
		publish(a);
		assertEquals("请上传宝贝图片", toast());
		galleryPhoto(a);
		publish(a);
		assertEquals(a.getString(R.string.publish_book_hint), toast());
		// Grab needs a location, and stub.location is unset at this point.
		click(a, R.id.radioGrab);
		publish(a);
		assertEquals(a.getString(R.string.location_fail), toast());

		System.setProperty("stub.location", "浙江省,杭州市,");
		// A fresh publish screen is started from the same intent, now with the province and city
		// set.
		a = (PublishProductActivity) start(a.getIntent());
		galleryPhoto(a);
		click(a, R.id.radioGrab);
		click(a, R.id.radioAll);
		typeIn(a, R.id.edtTitle, "Watch");
		typeIn(a, R.id.edtExplan, "boxed");
		typeIn(a, R.id.edtCount, "1");
		// Each step either sets a view's text ("id=value", where the value may be empty), clicks a
		// view (a bare id), or picks a category or country. After each step publish runs, and the
		// toast at the same index is expected. Every step clears the previous error, so the next
		// check fires. For example, advance 100 against a total of 100 gives
		// publish_advance_error, and advance 50 moves on to choice_type.
		String[] steps = {R.id.edtAllPrice + "=", R.id.radioAdvance + "", R.id.edtAllPrice + "=100", R.id.edtAdvance + "=100",
				R.id.edtAdvance + "=50", "category", "country", R.id.edtDuration + "=3", R.id.txtStartDate + "=2000-01-01"};
		String[] toasts = {a.getString(R.string.publish_grab_hint), a.getString(R.string.publish_grab_hint), a.getString(R.string.publish_grab_hint),
				a.getString(R.string.publish_advance_error), a.getString(R.string.choice_type), a.getString(R.string.choice_country),
				a.getString(R.string.choice_travel), a.getString(R.string.choice_travel), "时间段设置不正确"};
		for (int i = 0; i < steps.length; i++) {
			// A limit of -1 keeps the trailing empty string, so "id=" splits into two parts and
			// blanks the field.
			String[] step = steps[i].split("=", -1);
			if (step[0].equals("category")) {
				category(a, 3);
			} else if (step[0].equals("country")) {
				country(a, R.id.txtEurope, 0);
			} else if (step.length == 1) {
				click(a, Integer.parseInt(step[0]));
			} else {
				((TextView) a.findViewById(Integer.parseInt(step[0]))).setText(step[1]);
			}
			publish(a);
			// The step text is the assertion message, so a failure names its step.
			assertEquals(steps[i], toasts[i], toast());
		}
	}

	@Test
	public void editRefusesATripThatHasEnded() throws Exception {
		loginNewUser("ended");
		// Start 2020-01-01 and end 2020-01-03 make this a past trip, which the edit screen
		// refuses.
		String id = newProduct("00805", "Scarf", upload(), "2020-01-03");
		final PublishProductActivity e = (PublishProductActivity) start(new Intent(RuntimeEnvironment.getApplication(), PublishProductActivity.class)
				.putExtra("from", 2).putExtra("preorderway", "01801").putExtra("preorderid", id).putExtra("preorderstatus", "00801"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) e.findViewById(R.id.edtTitle)).getText().length() > 0;
			}
		});
		publish(e);
		assertEquals("行程已过期", toast());
	}

	@Test
	public void editingAGrabProductShowsItsBuyingPriceAndQuantity() throws Exception {
		loginNewUser("grab");
		String id = HomeTest.product(AppData.currUser.userid, true); // 5 at 20.0
		final PublishProductActivity e = (PublishProductActivity) start(new Intent(RuntimeEnvironment.getApplication(), PublishProductActivity.class)
				.putExtra("from", 2).putExtra("preorderway", "01802").putExtra("preorderid", id).putExtra("preorderstatus", "00802"));
		waitFor(() -> ((TextView) e.findViewById(R.id.edtTitle)).getText().length() > 0);
		// The grab product's buyingunitprice and buyingqty are shown in the general price and
		// count fields.
		assertEquals("20.0", ((TextView) e.findViewById(R.id.edtAllPrice)).getText().toString());
		assertEquals("5", ((TextView) e.findViewById(R.id.edtCount)).getText().toString());
	}

	// ---- helpers ----

	/** Images uploaded the way the app uploads product photos; returns the first id. */
	private static String upload() {
		// The list is filled by the upload callback and read by the polling loop.
		final List<String> ids = new CopyOnWriteArrayList<String>();
		Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		UploadImageUtil.getInstance().commitImages(Arrays.asList(b, b), 1, // two parts in one body
				new UploadImageUtil.CommitImagesCallBack() {
					public void successCallBack(List<String> got) {
						ids.addAll(got);
					}

					public void unsuccessCallBack(String result) {
					}
				});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ids.isEmpty();
			}
		});
		// Only the first of the returned ids is used.
		return ids.get(0);
	}

	/** A trip product of the current user on the server; an end date makes it a past trip. */
	private static String newProduct(String status, String title, String img, String end) throws Exception {
		JSONObject q = new JSONObject().put("preordersperson", AppData.currUser.userid).put("commoditytitle", title)
				.put("commoditydes", "x").put("commoditytype", "01001").put("commodityqty", 2).put("preunitprice", 10)
				.put("preorderstatus", status).put("preorderway", "01801").put("preorderlocation", "美国").put("imgkeys", img);
		// An empty end leaves both dates out. Otherwise the start is fixed at 2020-01-01.
		if (!end.isEmpty()) {
			q.put("preorderstartdate", "2020-01-01").put("preorderenddate", end);
		}
		return call("presaleorders/presellpresaleorders.do", q).getString("preorderid");
	}

	private static Callable<Boolean> finished(final Activity a) {
		// Used with waitFor to poll until a screen has finished.
		return new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		};
	}

	/** The row of my product list that shows this title, as the list binds it. */
	private View row(MyActivitySecond mine, final String title) {
		final ListView list = (ListView) mine.findViewById(R.id.lv_myproduct);
		final View[] found = new View[1];
		// Each poll builds fresh rows with getView on the wrapped adapter, so no header offset is
		// needed. If several rows match, the last one wins.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListAdapter rows = list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
				for (int i = 0; rows != null && i < rows.getCount(); i++) {
					View v = rows.getView(i, null, list);
					TextView t = (TextView) v.findViewById(R.id.txtTitle);
					if (t != null && title.equals(t.getText().toString())) {
						found[0] = v;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	private Intent button(MyActivitySecond mine, String title, int button) {
		row(mine, title).findViewById(button).performClick();
		// Returns the intent the button started, or null if it started none.
		return shadowOf(mine).getNextStartedActivity();
	}

	private static JSONObject product(String id) throws Exception {
		return call("presaleorders/querypresaleorderbyid.do", new JSONObject().put("preorderid", id)).getJSONObject("preorderinfo");
	}

	/** A logged-in user with a bound Alipay account, as publishing needs. */
	private void payingUser(String nick) throws Exception {
		loginNewUser(nick);
		bindPayAccount(nick);
	}

	private static void bindPayAccount(String nick) throws Exception {
		call("useraccount/insertuseraccount.do", new JSONObject().put("userid", AppData.currUser.userid)
				.put("usraccno", "pay@mail.example").put("usraccname", nick).put("usracctype", "02101"));
		// The app reloads the pay account and the test waits until AppData holds it, since publish
		// checks for it.
		AppData.mInstance.loadPayAccountInfo(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppData.getPayAccount() != null;
			}
		});
	}

	/** Main → publish → the chosen way. */
	private PublishProductActivity openPublish(int way) {
		MainActivity main = openMain();
		click(main, R.id.txtPublish);
		View types = popupView();
		// The help page opens from the types popup and must close again before a way is chosen.
		// The types view kept from before is then clicked.
		types.findViewById(R.id.imgHelp).performClick();
		popupView().findViewById(R.id.imgBack).performClick();
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		types.findViewById(way).performClick();
		PublishProductActivity a = (PublishProductActivity) follow(main);
		a.onWindowFocusChanged(true); // Android gives the new window focus; Robolectric does not
		return a;
	}

	private static void publish(Activity a) {
		// Resetting first makes toast() report only this publish's message.
		ShadowToast.reset();
		((ViewGroup) a.findViewById(R.id.layoutHeadRight)).getChildAt(0).performClick();
	}

	/** Gallery pick, then the system crop writes its file, as Android answers them. */
	private void galleryPhoto(PublishProductActivity a) throws Exception {
		click(a, R.id.imgAddPhoto);
		popupView().findViewById(R.id.btnGallery).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick answers with a media URI, and the screen then asks for a crop.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop's output file is written by hand before RESULT_OK is delivered with an empty
		// intent.
		File out = new File(Environment.getExternalStorageDirectory(), "susugo/photo_crop.png");
		FileOutputStream f = new FileOutputStream(out);
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, f);
		f.close();
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
	}

	private void category(PublishProductActivity a, int index) {
		click(a, R.id.txtCatgory);
		AdapterView<?> grid = (AdapterView<?>) popupView().findViewById(R.id.gv_category);
		// Clicks the grid cell at that index.
		grid.getAdapter().getView(index, null, grid).performClick();
	}

	/** The country screen: a continent, then a row; its answer goes back to the publish screen. */
	private void country(PublishProductActivity a, int continent, int row) {
		click(a, R.id.txtCountry);
		Intent request = shadowOf(a).getNextStartedActivity();
		ChoiceCountryActivity c = (ChoiceCountryActivity) start(request);
		// Back from a country list returns to the continent choice. The continent is then opened
		// again and the row picked, which finishes the screen.
		click(c, continent);
		c.onBackPressed();
		assertEquals(View.VISIBLE, c.findViewById(R.id.choiceLayout).getVisibility());
		click(c, continent);
		AdapterView<?> list = (AdapterView<?>) c.findViewById(R.id.listCountry);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		assertTrue(c.isFinishing());
		// The chosen country goes back to the publish screen as its activity result.
		shadowOf(a).receiveResult(request, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}
}
