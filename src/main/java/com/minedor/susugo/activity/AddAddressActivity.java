/*
 * Collects a consignee's name, phone, street address, postcode and region, then posts them as a
 * new address. Tapping the region text opens RegionActivity, and onActivityResult stores the
 * province, city and zone it returns. The save button in the header calls clickRight. clickRight
 * checks the fields in a fixed order, builds a JSON body with the current user's id, and sends it
 * through NetworkUtil. The screen closes only when the request succeeds.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAddressActivity extends BaseActivity {

	protected static final String TAG = "AddAddressActivity";
	
	TextView txtPCZ = null;
	EditText edtName = null;
	EditText edtPhone = null;
	EditText edtAddressDetail = null;
	EditText edtPostcode = null;
	
	Resources res = null;
	/**
	 * These stay null until RegionActivity returns a region, and clickRight refuses to save while
	 * province is null.
	 */
	String province;
	String city;
	String zone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_add_address);
		super.onCreate(savedInstanceState);
		findViews();
		init();
		initHead(R.string.my_address, true, true, getReightView());
	}
	
	private void findViews(){
		txtPCZ = (TextView)findViewById(R.id.txtPCZ);
		edtName = (EditText)findViewById(R.id.edtName);
		edtPhone = (EditText)findViewById(R.id.edtPhone);
		edtAddressDetail = (EditText)findViewById(R.id.edtAddressDetail);
		edtPostcode = (EditText)findViewById(R.id.edtPostcode);
	}
	
	private void init(){
		res = getResources();
		txtPCZ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The request code 1000 is not checked later; onActivityResult matches on the
				// result code alone.
				startActivityForResult(new Intent(AddAddressActivity.this, RegionActivity.class), 1000);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RegionActivity answers with result code 1000 and the chosen region
		if(resultCode == 1000){
			// If the user backs out of RegionActivity, the result code is not 1000, so any region
			// picked earlier is kept.
			province = data.getExtras().getString("province");
			city = data.getExtras().getString("city");
			zone = data.getExtras().getString("zone");
			txtPCZ.setText(province + city + zone);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public View getReightView() {
		return getRightTextView(R.string.save, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickRight(v);
				
			}
		});
	}
	
	@Override
	public void clickRight(View view) {
		Log.e(TAG, "clickRight===============");
		// Every validation message is this "input" prefix followed by the hint of the first field
		// that fails.
		String input = res.getString(R.string.input);
		String name = edtName.getText().toString();
		String phone = edtPhone.getText().toString();
		String addressDetail = edtAddressDetail.getText().toString();
		String postcode = edtPostcode.getText().toString();
		
		// Only the first failing check shows a toast. For example, an empty name and a 10-digit
		// phone report only the name.
		if(name.length() <= 0){
			String hint = res.getString(R.string.consignee_name);
			Toast.makeText(AddAddressActivity.this, input + hint, Toast.LENGTH_SHORT).show();
		}else if(phone.length() != 11){
			String hint = res.getString(R.string.consignee_phone);
			Toast.makeText(AddAddressActivity.this, input + hint, Toast.LENGTH_SHORT).show();
		}else if(addressDetail.length() <= 0){
			String hint = res.getString(R.string.consignee_detail);
			Toast.makeText(AddAddressActivity.this, input + hint, Toast.LENGTH_SHORT).show();
		}else if(postcode.length() <= 0){
			String hint = res.getString(R.string.consignee_postcode);
			Toast.makeText(AddAddressActivity.this, input + hint, Toast.LENGTH_SHORT).show();
		}else if(province == null || province.length() < 0){
			String hint = res.getString(R.string.p_c_z);
			Toast.makeText(AddAddressActivity.this, input + hint, Toast.LENGTH_SHORT).show();
		}else{
			JSONObject json = new JSONObject();
			try {
				// AppData.currUser must be set here; its userid ties the new address to the
				// logged-in account.
				json.put("userid", AppData.currUser.userid);
				json.put("username", name);
				json.put("userphone", phone);
				json.put("addrprovince", province);
				json.put("addrcity",  city);
				json.put("addrdistrict",  zone);
				json.put("addr", addressDetail);
				json.put("addrzipcode", postcode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The JSON object goes to URLUtil.createURL together with the add-address endpoint,
			// and the result is used as the POST target.
			String url = URLUtil.createURL(AppData.ADD_ADDRESS_URL, json);
			NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
				
				@Override
				public void getResult(boolean isSuccess, String Result) {
					// When the request fails, nothing is shown and the screen stays open with its
					// input.
					if(isSuccess){
						Toast.makeText(AddAddressActivity.this, "", Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			});
			// This runs as soon as the request is started, before the network callback has
			// answered.
			super.clickRight(view);
		}
	}

	
}
