/*
 * Shows the details of one receipt address passed in as the serializable "receipt" extra. From
 * here the user can make it the default address, delete it after a confirmation popup, or open
 * Add_Edit_AddressActivity to edit it. The AddressController singleton is started with this
 * activity's handler in init and ended in onDestroy, and its results arrive as messages that are
 * shown as toasts. Each action finishes the activity right after making its request.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.activityhelper.AddressController;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.ReceiptAddress;
import com.minedor.susugo.utils.ToastUtil;
import com.minedor.susugo.view.MyPopWindow;

/**
 * 收货地址详情
 * 
 */
public class ManagementAddressActivity extends BaseActivity {

	TextView txtConsigneeName;
	TextView txtConsigneePhone;
	TextView txtConsigneePostcode;
	TextView txtConsigneeRegion;
	TextView txtConsigneeDetail;

	View layoutDefaultAddr;
	View layoutDeleteAddr;

	ReceiptAddress receiptAddress = null;
	AddressController addressController = null;

	/**
	 * Created with the field so that it exists before init hands it to the controller.
	 */
	ManagementAddressHandler handler = new ManagementAddressHandler();

	MyPopWindow popWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_management_address);
		super.onCreate(savedInstanceState);
		findViews();
		init();
		initHead(R.string.receipt_address, true, true, getRightView());
	}

	@Override
	protected void onDestroy() {

		addressController.end(this, handler);
		super.onDestroy();
	}

	private void findViews() {
		txtConsigneeName = (TextView) findViewById(R.id.txtConsigneeName);
		txtConsigneePhone = (TextView) findViewById(R.id.txtConsigneePhone);
		txtConsigneePostcode = (TextView) findViewById(R.id.txtConsigneePostcode);
		txtConsigneeRegion = (TextView) findViewById(R.id.txtConsigneeRegion);
		txtConsigneeDetail = (TextView) findViewById(R.id.txtConsigneeDetail);
		layoutDefaultAddr = findViewById(R.id.layoutDefaultAddr);
		layoutDeleteAddr = findViewById(R.id.layoutDeleteAddr);
	}

	private void init() {

		Intent intent = getIntent();
		// Requires extras under the key "receipt" holding a ReceiptAddress; without them this line
		// throws.
		receiptAddress = (ReceiptAddress) intent.getExtras().getSerializable(
				"receipt");

		// The region is joined without separators, as province, city and district in that order.
		StringBuffer region = new StringBuffer();
		region.append(receiptAddress.getAddrprovince())
				.append(receiptAddress.getAddrcity())
				.append(receiptAddress.getAddrdistrict());

		// 操作 add、updata、delete、default
		addressController = AddressController.getInstance();
		// Paired with addressController.end in onDestroy, which receives the same handler.
		addressController.start(this, handler);
		// 赋值
		txtConsigneeName.setText(receiptAddress.getUsername());
		txtConsigneePhone.setText(receiptAddress.getUserphone());
		txtConsigneePostcode.setText(receiptAddress.getAddrzipcode());
		txtConsigneeRegion.setText(region);
		txtConsigneeDetail.setText(receiptAddress.getAddr());
		// getAdddefault() must not be null here, or equals throws; the row is hidden when its
		// value is "00201".
		if (receiptAddress.getAdddefault().equals("00201")) {
			layoutDefaultAddr.setVisibility(View.GONE);
		}
		// 监听
		layoutDefaultAddr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Sends the current user's id with the address, then closes the screen without
				// waiting for the reply.
				addressController.defaultAddress(AppData.currUser.userid,
						receiptAddress);
				finish();

			}
		});
		layoutDeleteAddr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopWindow();
			}
		});

	}

	public View getRightView() {
		return getRightTextView(R.string.updata, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent updataIntent = new Intent(ManagementAddressActivity.this,
						Add_Edit_AddressActivity.class);
				// The isUpdata flag and the address tell the editor to change this record. This
				// screen then finishes so it is not left under the editor.
				updataIntent.putExtra("isUpdata", true);
				updataIntent.putExtra("receipt", receiptAddress);
				startActivity(updataIntent);
				finish();

			}
		});
	}
	private void showPopWindow(){
		View view = View.inflate(this, R.layout.dialog_delete_address, null);
		View bg = view.findViewById(R.id.bg);
		View functionView = view.findViewById(R.id.functionView);
		// Kept in a field so that onBackPressed can close the popup before the activity is closed.
		popWindow = new MyPopWindow(this, view, bg, functionView, MyPopWindow.PLACE_CENTER);
		//确定
		view.findViewById(R.id.txtOk).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Deletes by address id only, then dismisses the popup and finishes.
				addressController.deleteAddress(receiptAddress.getAddrid());
				popWindow.dismiss();
				finish();
			}
		});
		//取消
		view.findViewById(R.id.txtCancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				popWindow.dismiss();
			}
		});
		
		popWindow.showPopupWindow();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back closes an open popup first; only a second press leaves the screen.
		if(popWindow!=null&&popWindow.isShowing()){
			popWindow.dismiss();
		}else{
			super.onBackPressed();
		}
	}

	class ManagementAddressHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			// Message codes other than these four produce no toast.
			switch (msg.what) {
			case AddressController.HANDLER_WHAT_DELETE_SUCCESS:
				ToastUtil.showToast(ManagementAddressActivity.this,
						getString(R.string.delete_success));
				break;
			case AddressController.HANDLER_WHAT_DELETE_FAIL:
				ToastUtil.showToast(ManagementAddressActivity.this,
						getString(R.string.delete_fail));
				break;
			case AddressController.HANDLER_WHAT_DEFAULT_SUCCESS:
				ToastUtil.showToast(ManagementAddressActivity.this,
						getString(R.string.default_success));
				break;
			case AddressController.HANDLER_WHAT_DEFAULT_FAIL:
				ToastUtil.showToast(ManagementAddressActivity.this,
						getString(R.string.default_fail));
				break;

			}

			super.handleMessage(msg);
		}

	}
}
