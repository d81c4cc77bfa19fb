/*
 * Adds a new delivery address or edits an existing one, chosen by the boolean extra "isUpdata". In
 * edit mode the passed ReceiptAddress fills the form and seeds province, city and zone. Saving
 * validates the fields, builds a JSON body, and hands it to the shared AddressController. The
 * controller reports back through the handler, which toasts the outcome and closes the screen on
 * success. addButtonClickable stops a second submission while one is pending.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.activityhelper.AddressController;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.ReceiptAddress;
import com.minedor.susugo.utils.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Add_Edit_AddressActivity extends BaseActivity {

	private static final String TAG = "Add_Edit_AddressActivity";
	TextView txtPCZ = null;
	EditText edtName = null;
	EditText edtPhone = null;
	EditText edtAddressDetail = null;
	EditText edtPostcode = null;
	
	Resources res = null;
	String province;
	String city;
	String zone;
	ReceiptAddress receiptAddress = null;
	/**
	 * Read from the intent extra spelled "isUpdata". It decides both whether the form is prefilled
	 * and which controller call saves it.
	 */
	boolean isUpData = false;
	/**
	 * Set to false when a request is sent. It is set back to true by any handler message and by
	 * onResume.
	 */
	boolean addButtonClickable = true;
	AddressController addressController = null;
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
		addressController = AddressController.getInstance();
		// Registers this activity and its handler with the controller; onDestroy undoes this with
		// end(this, handler).
		addressController.start(this, handler);
		res = getResources();
		txtPCZ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				startActivityForResult(new Intent(Add_Edit_AddressActivity.this, RegionActivity.class), 1000);
			}
		});
		Intent intent = getIntent();
		// The launching intent must carry extras, because getBoolean is called on this bundle
		// directly. If "isUpdata" is missing, it reads as false and the screen opens in add mode.
		Bundle bundle = intent.getExtras();
		isUpData = bundle.getBoolean("isUpdata");
		Log.e("isUpData", "" + isUpData);
		if(isUpData){
			// In edit mode the extra "receipt" must hold a ReceiptAddress, which initData and the
			// addrid lookup both use.
			receiptAddress = (ReceiptAddress) bundle.getSerializable("receipt");
			initData();
				// Seeding the region from the existing address lets the province check pass
				// without opening RegionActivity again.
				province =  receiptAddress.getAddrprovince();
			city = receiptAddress.getAddrcity();
			zone = receiptAddress.getAddrdistrict();
		}
	}
	
	// 1000: address added, 1001: address updated, 1002: not saved (network error)
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AddressController.ADD_ADDRESS_SUCCESS:
				Toast.makeText(Add_Edit_AddressActivity.this, R.string.add_success, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case AddressController.UPDATE_ADDRESS_SUCCESS:
				Toast.makeText(Add_Edit_AddressActivity.this, R.string.edit_success, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case AddressController.NETWORK_EXCEPTION:
				Toast.makeText(Add_Edit_AddressActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				break;
			}
			// This runs for every message, including network errors, so the user can tap save
			// again after a failure.
			addButtonClickable = true;
			super.handleMessage(msg);
		}
	};
	private void initData(){
		edtName.setText(receiptAddress.getUsername());
		edtPhone.setText(receiptAddress.getUserphone());
		edtAddressDetail.setText(receiptAddress.getAddr());
		edtPostcode.setText(receiptAddress.getAddrzipcode());
		txtPCZ.setText(receiptAddress.getAddrprovince() + receiptAddress.getAddrcity() + receiptAddress.getAddrdistrict());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == 1000){
			province = data.getExtras().getString("province");
			city = data.getExtras().getString("city");
			zone = data.getExtras().getString("zone");
			txtPCZ.setText(province + city + zone);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		addressController.end(this, handler);
		super.onDestroy();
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
		// Each failed check shows the "input" prefix plus the hint of the first failing field;
		// name, phone and postcode are also checked by URLUtil rules.
		String input = res.getString(R.string.input);
		String name = edtName.getText().toString();
		String phone = edtPhone.getText().toString();
		String addressDetail = edtAddressDetail.getText().toString();
		String postcode = edtPostcode.getText().toString();
		
		if(name.length() <= 0){
			String hint = res.getString(R.string.consignee_name);
			Toast.makeText(Add_Edit_AddressActivity.this, input + hint, Toast.LENGTH_SHORT).show();
		}else if(!URLUtil.checkAddrName(name)){
			String hint = res.getString(R.string.consignee_name);
			Toast.makeText(Add_Edit_AddressActivity.this, input + hint, Toast.LENGTH_SHORT).show();
		}else if(!URLUtil.checkPhoneNumber(phone)){
			String hint = res.getString(R.string.consignee_phone);
			Toast.makeText(Add_Edit_AddressActivity.this, input + hint, Toast.LENGTH_SHORT).show();
		}else if(addressDetail.length() <= 0){
			String hint = res.getString(R.string.consignee_detail);
			Toast.makeText(Add_Edit_AddressActivity.this, input + hint, Toast.LENGTH_SHORT).show();
		}else if(!URLUtil.checkPostcode(postcode)){
			String hint = res.getString(R.string.consignee_postcode);
			Toast.makeText(Add_Edit_AddressActivity.this, input + hint, Toast.LENGTH_SHORT).show();
		}else if(province == null || province.length() < 0){
			String hint = res.getString(R.string.p_c_z);
			Toast.makeText(Add_Edit_AddressActivity.this, input + hint, Toast.LENGTH_SHORT).show();
		}else{
			JSONObject json = new JSONObject();
			try {
				// Only edits send addrid, which identifies the record to change; new addresses are
				// sent without it.
				if(isUpData){
					json.put("addrid", receiptAddress.getAddrid());
				}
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
			// While a request is pending, a repeated tap builds the JSON but sends nothing.
			if(addButtonClickable){
				if(isUpData){
					addButtonClickable = false;
					addressController.updataAddr(json);
				}else{
					addButtonClickable = false;
					addressController.addAddr(json);
				}
			}else{
				System.out.println("wo fahuile zuoyong");
			}
			// This is called right after the request is sent, before the handler gets a result.
			super.clickRight(view);
		}
	}

	@Override
	protected void onResume() {
		
		// Re-enables saving whenever the screen comes back to the foreground.
		addButtonClickable = true;
		super.onResume();
	}

	
}
