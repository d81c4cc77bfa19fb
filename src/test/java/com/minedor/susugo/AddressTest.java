/*
 * Drives the app's receipt-address screens through Robolectric against the market server that
 * AppTest starts. The screens covered are the province/city/district picker, the address list with
 * its default marker, the manage screen's set-default, edit and delete actions, the choice mode
 * that hands an address back, and the add form's checks. Each test logs in a newly registered
 * user, so the server's address list starts empty. A screen is reached by clicking a view and then
 * calling follow, which starts the activity that the previous one launched. Picker results are
 * handed back to the form by hand with receiveResult.
 */
package com.minedor.susugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.susugo.activity.Add_Edit_AddressActivity;
import com.minedor.susugo.activity.ManagementAddressActivity;
import com.minedor.susugo.activity.ReceiptAddressActivity;
import com.minedor.susugo.activity.RegionActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.ReceiptAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AddressTest extends AppTest {

	/** Province → city → zone, with the way back to the province list. */
	@Test
	public void regionPicker() {
		loginNewUser("region");
		Activity list = myAddresses();
		// The list's header action opens the add form, and tapping txtPCZ on that form launches
		// RegionActivity.
		headRight(list);
		Activity edit = follow(list);
		click(edit, R.id.txtPCZ);
		RegionActivity region = (RegionActivity) follow(edit);
		ListView rows = (ListView) region.findViewById(R.id.listRegion);
		// The top level holds 4 provinces here; choosing 广东省 swaps the same list to its 2 cities
		// and shows the chosen province above it.
		assertEquals(4, rows.getAdapter().getCount());
		pick(rows, "广东省");
		assertEquals("广东省", text(region, R.id.txtProvince));
		assertEquals(2, rows.getAdapter().getCount());
		// Tapping the province label steps back to the province list and hides the label again.
		click(region, R.id.txtProvince);
		assertEquals(View.GONE, region.findViewById(R.id.txtProvince).getVisibility());
		assertEquals(4, rows.getAdapter().getCount());
		pick(rows, "浙江省");
		pick(rows, "杭州市");
		assertEquals("杭州市", text(region, R.id.txtCity));
		pick(rows, "西湖区");
		// Choosing the third level, the district, finishes RegionActivity with result code 1000.
		assertTrue(region.isFinishing());
		assertEquals(1000, shadowOf(region).getResultCode());
		// The form writes province, city and district into txtPCZ with no separator between them.
		shadowOf(edit).receiveResult(region.getIntent(), 1000, shadowOf(region).getResultIntent());
		assertEquals("浙江省杭州市西湖区", text(edit, R.id.txtPCZ));
	}

	/** Add, list with the default highlighted, set default, edit, delete, choose for an order. */
	@Test
	public void manageAddresses() throws Exception {
		String email = loginNewUser("addr");
		String me = AppData.currUser.userid;
		Activity list = myAddresses();
		// A new user has no addresses, so the list shows its empty-state hint once loading is
		// done.
		waitFor(() -> list.findViewById(R.id.layoutHint).getVisibility() == View.VISIBLE);
		headRight(list);
		Activity edit = follow(list);
		fill(edit, "张三", "13800138000", "科技园1号", "518000");
		region(edit, "广东省", "深圳市", "南山区");
		headRight(edit);
		waitFor(() -> edit.isFinishing());
		assertEquals(edit.getString(R.string.add_success), toast());
		// This second address is created straight on the server, so no form is involved; the first
		// address is still the default, as the next asserts show.
		call("useraddr/insertuseraddr", new JSONObject().put("userid", me).put("username", "李四").put("userphone", "13900139000")
				.put("addrprovince", "北京市").put("addrcity", "北京市").put("addrdistrict", "海淀区").put("addr", "中关村2号").put("addrzipcode", "100080"));

		ListView rows = addressRows(myAddresses(), 2);
		View first = row(rows, 0), second = row(rows, 1);
		// Only the default row gets the "[默认]  " prefix, and its rl_choose marker is the only
		// visible one.
		assertEquals("[默认]  广东省深圳市南山区科技园1号", text(first, R.id.txtAddr));
		assertEquals(View.VISIBLE, first.findViewById(R.id.rl_choose).getVisibility());
		assertEquals(View.INVISIBLE, second.findViewById(R.id.rl_choose).getVisibility());

		second.performClick();
		// The row view is not attached to the list, so the list activity is taken from the
		// ListView's context to see what it started.
		ManagementAddressActivity manage = (ManagementAddressActivity) follow((Activity) rows.getContext());
		assertEquals("李四", text(manage, R.id.txtConsigneeName));
		click(manage, R.id.layoutDefaultAddr);
		assertTrue(manage.isFinishing());
		// Setting the default must reach both the server's list and the cached AppData.currUser
		// before the test goes on.
		waitFor(() -> "李四".equals(defaultOnServer(me)) && AppData.currUser.defaultAddr != null
				&& "李四".equals(AppData.currUser.defaultAddr.getUsername()));
		// A fresh login reloads the user from the server, which shows that the new default is
		// stored there.
		login(email, "secret1");
		assertEquals("李四", AppData.currUser.defaultAddr.getUsername());

		rows = addressRows(myAddresses(), 2);
		row(rows, 1).performClick();
		manage = (ManagementAddressActivity) follow((Activity) rows.getContext());
		// For the address that is already the default, the set-default row is hidden.
		assertEquals(View.GONE, manage.findViewById(R.id.layoutDefaultAddr).getVisibility());
		headRight(manage);
		Activity update = follow(manage);
		assertEquals("李四", ((EditText) update.findViewById(R.id.edtName)).getText().toString());
		fill(update, "李四四", "13900139000", "中关村3号", "100080");
		headRight(update);
		waitFor(() -> update.isFinishing());
		assertEquals(update.getString(R.string.edit_success), toast());

		rows = addressRows(myAddresses(), 2);
		// The edited address stays second in the list and keeps its default marker.
		assertEquals("[默认]  北京市北京市海淀区中关村3号", text(row(rows, 1), R.id.txtAddr));
		row(rows, 0).performClick();
		manage = (ManagementAddressActivity) follow((Activity) rows.getContext());
		click(manage, R.id.layoutDeleteAddr);
		// Delete asks for confirmation in a popup window; its txtOk button confirms.
		View dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		dialog.findViewById(R.id.txtOk).performClick();
		assertTrue(manage.isFinishing());
		waitFor(() -> call("useraddr/queryuseraddr", new JSONObject().put("userid", me)).getJSONArray("addrlist").length() == 1);

		// choice mode, as GrabActivity opens it
		Activity choose = start(new Intent(RuntimeEnvironment.getApplication(), ReceiptAddressActivity.class).putExtra("isChoiceAddress", true));
		// Choice mode lists the one remaining address, and tapping it finishes with code 1000 and
		// the ReceiptAddress as "receipt_address".
		rows = addressRows(choose, 1);
		rows.performItemClick(row(rows, 0), 0, 0);
		assertEquals(1000, shadowOf(choose).getResultCode());
		assertEquals("李四四", ((ReceiptAddress) shadowOf(choose).getResultIntent().getSerializableExtra("receipt_address")).getUsername());
	}

	/** The form's checks, in order; nothing reaches the server until all pass; a double tap saves once. */
	@Test
	public void addressChecks() throws Exception {
		loginNewUser("checks");
		Activity edit = start(new Intent(RuntimeEnvironment.getApplication(), Add_Edit_AddressActivity.class).putExtra("isUpdata", false));
		// Each row holds name, phone, detail, postcode and the string resource whose label the
		// toast should name. Each row makes only the first still-failing field wrong. Together the
		// rows show the checks run in this order: name (blank or spaces only), phone (10 digits
		// rejected), detail, postcode (5 digits rejected), then region, which is still unpicked.
		String[][] cases = {
				{"", "13800138000", "路1号", "518000", "consignee_name"},
				{"   ", "13800138000", "路1号", "518000", "consignee_name"},
				{"王五", "1380013800", "路1号", "518000", "consignee_phone"},
				{"王五", "13800138000", "", "518000", "consignee_detail"},
				{"王五", "13800138000", "路1号", "51800", "consignee_postcode"},
				{"王五", "13800138000", "路1号", "518000", "p_c_z"}};
		for (String[] c : cases) {
			fill(edit, c[0], c[1], c[2], c[3]);
			// Clearing earlier toasts makes the assertion fail if this click shows no toast,
			// rather than match an old one.
			ShadowToast.reset();
			headRight(edit);
			// The expected toast is "请输入" followed by the field's label, looked up by resource
			// name.
			int label = edit.getResources().getIdentifier(c[4], "string", edit.getPackageName());
			assertEquals(c[4], "请输入" + edit.getString(label), toast());
		}
		assertFalse(edit.isFinishing());
		String me = AppData.currUser.userid;
		// None of the failed saves created an address on the server.
		assertEquals(0, addresses(me).length());

		region(edit, "北京市", "北京市", "东城区");
		// The save button is tapped twice before the looper runs, yet the server must end up with
		// exactly one address.
		View save = ((ViewGroup) edit.findViewById(R.id.layoutHeadRight)).getChildAt(0);
		save.performClick();
		save.performClick();
		waitFor(() -> edit.isFinishing());
		assertEquals(1, addresses(me).length());
		// The first address of a user is stored as the default, marked "00201" in adddefault.
		assertEquals("00201", addresses(me).getJSONObject(0).getString("adddefault"));
	}

	/**
	 * Opens the My tab of a freshly launched MainActivity and taps its address row, returning the
	 * address list screen.
	 */
	private Activity myAddresses() {
		Activity main = openMyTab();
		click(main, R.id.layoutMyAddress);
		return follow(main);
	}

	/**
	 * The list fills from a server reply, so this waits until the adapter exists and holds exactly
	 * n rows.
	 */
	private static ListView addressRows(Activity list, int n) {
		ListView rows = (ListView) list.findViewById(R.id.listReceiptAddres);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == n);
		return rows;
	}

	/**
	 * Builds a new, unattached row view for position i, with nothing recycled.
	 */
	private static View row(ListView rows, int i) {
		return rows.getAdapter().getView(i, null, rows);
	}

	/**
	 * The first child of the header's right-hand area is the screen's action: add on the list,
	 * save on the form, edit on the manage screen.
	 */
	private static void headRight(Activity a) {
		((ViewGroup) a.findViewById(R.id.layoutHeadRight)).getChildAt(0).performClick();
	}

	/**
	 * Sets only the four text fields; the region is chosen separately through the picker.
	 */
	private static void fill(Activity edit, String name, String phone, String detail, String postcode) {
		((EditText) edit.findViewById(R.id.edtName)).setText(name);
		((EditText) edit.findViewById(R.id.edtPhone)).setText(phone);
		((EditText) edit.findViewById(R.id.edtAddressDetail)).setText(detail);
		((EditText) edit.findViewById(R.id.edtPostcode)).setText(postcode);
	}

	/** Picks the region through RegionActivity and hands its result back to the form. */
	private void region(Activity edit, String... names) {
		click(edit, R.id.txtPCZ);
		Activity region = follow(edit);
		// Each name picks one level in turn, so the names must be province, city, district in that
		// order.
		for (String n : names) {
			pick((ListView) region.findViewById(R.id.listRegion), n);
		}
		// Passes on whatever code and intent RegionActivity finished with.
		shadowOf(edit).receiveResult(region.getIntent(), shadowOf(region).getResultCode(), shadowOf(region).getResultIntent());
	}

	/**
	 * Rows are plain TextViews; the first one whose text equals name is clicked. If no row
	 * matches, for example because a level did not load, the test fails with the missing name.
	 */
	private static void pick(ListView rows, String name) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View v = rows.getAdapter().getView(i, null, rows);
			if (name.equals(((TextView) v).getText().toString())) {
				rows.performItemClick(v, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static JSONArray addresses(String userid) throws Exception {
		// The user's address list as the server stores it.
		return call("useraddr/queryuseraddr", new JSONObject().put("userid", userid)).getJSONArray("addrlist");
	}

	/**
	 * Returns the username of the first address marked "00201", or null when none is the default.
	 */
	private static String defaultOnServer(String userid) throws Exception {
		JSONArray a = addresses(userid);
		for (int i = 0; i < a.length(); i++) {
			if ("00201".equals(a.getJSONObject(i).getString("adddefault"))) {
				return a.getJSONObject(i).getString("username");
			}
		}
		return null;
	}
}
