/*
 * Lists the user's receipt addresses fetched through AddressController and, when opened with the
 * "isChoiceAddress" extra set, lets the user pick one to hand back. Each onStart builds a new
 * ResponseHandler, registers it and requests the list, so the list reloads whenever the screen
 * returns to view, for instance after adding an address. ResponseHandler either fills the list or
 * shows the empty hint, then setAddressItemSelect adds the pick behaviour. In choice mode with
 * addresses present, the header's add action becomes a manage action that opens a plain copy of
 * this screen.
 */
package com.minedor.susugo.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.minedor.susugo.R;
import com.minedor.susugo.activityhelper.AddressController;
import com.minedor.susugo.adapter.ReceiptAddressAdapter;
import com.minedor.susugo.model.ReceiptAddress;

import java.util.List;

@SuppressLint("HandlerLeak")
public class ReceiptAddressActivity extends BaseActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "ReceiptAddressActivity";

	View layoutHint;
	ListView listReceiptAddress = null;
	AddressController addressController = null;
	Handler mHandler = null;
	ReceiptAddressAdapter mAdapter = null;
	List<ReceiptAddress> data = null;
	/**
	 * True only when the caller asked to pick an address; then a tap returns the address instead
	 * of only showing it.
	 */
	boolean isChoiceAddress = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_receipt_address);
		super.onCreate(savedInstanceState);
		findViews();
		Intent i = getIntent();
		if (i.getExtras() != null) {
			isChoiceAddress = i.getExtras().getBoolean("isChoiceAddress");
		}

		// The header starts with the add action; setAddressItemSelect may swap it once data
		// arrives.
		initHead(R.string.receipt_address, true, true, getReightView());
	}

	@Override
	protected void onStart() {
		init();
		super.onStart();
	}

	private void findViews() {
		listReceiptAddress = (ListView) findViewById(R.id.listReceiptAddres);
		layoutHint = findViewById(R.id.layoutHint);
	}

	private void init() {
		// A new handler is built on every start and mHandler keeps only the newest, which is the
		// one onDestroy passes to end().
		mHandler = new ResponseHandler();
		addressController = AddressController.getInstance();
		addressController.start(this, mHandler);
		addressController.requestReceiptAddressJson();
	}

	@Override
	protected void onDestroy() {
		addressController.end(this, mHandler);
		super.onDestroy();
	}

	public View getReightView() {
		return getRightTextView(R.string.add, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ReceiptAddressActivity.this,
						Add_Edit_AddressActivity.class);
				i.putExtra("isUpdata", false);
				startActivity(i);
			}
		});
	}

	public View getReightViewOnSelectAddress() {
		return getRightTextView(R.string.manage, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens this same activity without the extra, so it runs in plain list mode with
				// the add action.
				Intent i = new Intent(ReceiptAddressActivity.this,
						ReceiptAddressActivity.class);
				startActivity(i);
			}
		});
	}

	/**
	 * isAddressExit is true when the list has at least one entry; both the item clicks and the
	 * header swap apply only in choice mode.
	 */
	public void setAddressItemSelect(boolean isAddressExit) {
		if (isChoiceAddress) {
			listReceiptAddress
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Intent i = new Intent();
							i.putExtra("receipt_address", data.get(position));
							// Result code 1000 carries the tapped ReceiptAddress under
							// "receipt_address"; position indexes data, the same list given to the
							// adapter.
							setResult(1000, i);
							finish();
						}
					});

			if (isAddressExit) {
				initHead(R.string.receipt_address, true, true,
						getReightViewOnSelectAddress());
			}
		}
	}

	/**
	 * 处理发回来的数据
	 */
	class ResponseHandler extends Handler {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Other message codes are ignored; msg.obj is cast unchecked to the address list.
			if (msg.what == AddressController.GET_ADDRESS_SUCCESS) {
				data = (List<ReceiptAddress>) msg.obj;
				if (data.size() > 0) {
					listReceiptAddress.setVisibility(View.VISIBLE);
					layoutHint.setVisibility(View.GONE);
					listReceiptAddress.setAdapter(new ReceiptAddressAdapter(
							ReceiptAddressActivity.this, data,
							!isChoiceAddress));
					setAddressItemSelect(true);
				} else if (data.size() == 0) {
					listReceiptAddress.setVisibility(View.GONE);
					layoutHint.setVisibility(View.VISIBLE);
					setAddressItemSelect(false);
				}
			}
			super.handleMessage(msg);
		}
	}

}
