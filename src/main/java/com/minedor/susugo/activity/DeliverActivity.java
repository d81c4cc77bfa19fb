/*
 * Shows a buyer's shipping details for one order and lets the seller send the courier company and
 * tracking number for it. init takes the Order from the intent, fills the labels and sets up the
 * OK button. The button reads both text fields, strips line breaks, and stops with a hint toast
 * when either field is empty; otherwise it calls deliver. deliver posts the order id and both
 * values, and on success opens the seller's order detail screen and closes this one.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Order;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.ToastUtil;
import com.minedor.susugo.utils.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发货
 */
public class DeliverActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener {
	TextView txtUserNickName, txtName, txtPhone, txtAddr, txtPostcode;
	EditText edtExpressCode;
	Button btnOk;

	/**
	 * Default company name; every OK click replaces it with the company field's text before
	 * deliver runs.
	 */
	String expressCompany = "顺丰快递";// 快递公司
	String expressCode = "";// 快递单号

	Order order = null;

	EditText spinnerExpress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_deliver);
		findViews();
		init();
		super.onCreate(savedInstanceState);
	}

	private void findViews() {
		txtUserNickName = (TextView) findViewById(R.id.txtUserNickName);
		txtName = (TextView) findViewById(R.id.txtName);
		txtPhone = (TextView) findViewById(R.id.txtPhone);
		txtAddr = (TextView) findViewById(R.id.txtAddr);
		txtPostcode = (TextView) findViewById(R.id.txtPostcode);
		edtExpressCode = (EditText) findViewById(R.id.edtExpressCode);
		spinnerExpress = (EditText) findViewById(R.id.spinner_express);
		btnOk = (Button) findViewById(R.id.btnOk);
	}

	private void init() {
		initHead(R.string.deliver_title, true, false, null);
		// The order is read from the 'order' extra and used right away, so the starting intent
		// must carry a serializable Order under that key.
		order = (Order) getIntent().getExtras().getSerializable("order");
		Log.e("接收", order.toString());
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String expressNo = edtExpressCode.getText().toString();
				expressCompany = spinnerExpress.getText().toString();
				// Line breaks are removed before the empty check, so a field holding only newlines
				// counts as empty and 'AB\n12' is sent as 'AB12'.
				expressNo = expressNo.replaceAll("\n", "");
				expressCompany = expressCompany.replaceAll("\n", "");
				if (TextUtils.isEmpty(expressNo)
						|| TextUtils.isEmpty(expressCompany)) {
					ToastUtil.showToast(DeliverActivity.this,
							R.string.deliver_hint);
					return;
				}

				deliver(expressCompany, expressNo);
			}
		});
		txtUserNickName.setText(String.format(
				getString(R.string.deliver_user), order.getUsernickname()));
		txtName.setText(String.format(getString(R.string.deliver_name),
				order.getUsername()));
		txtPhone.setText(String.format(getString(R.string.deliver_phone),
				order.getUserphone()));
		txtAddr.setText(order.getPredetailaddress());
		txtPostcode.setText(String.format(getString(R.string.deliver_postcode),
				order.getPostcode()));

	}

	/**
	 * 发货
	 * 
	 * @param expressNo
	 *            快递单号
	 */
	private void deliver(final String expressCompany, final String expressNo) {
		// The server gets the order id, tracking number and company name as JSON, which
		// URLUtil.createURL turns into the request URL for the DELIVER endpoint.
		JSONObject json = new JSONObject();
		try {
			json.put("predetailid", order.getPredetailid());
			json.put("predetailexpressno", expressNo);
			json.put("predetaillogistics", expressCompany);
			String url = URLUtil
					.createURL(
							AppData.DELIVER,
							json);
			NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {

				@Override
				public void getResult(boolean isSuccess, String Result) {
					// Only a successful result acts; otherwise the form stays open with its
					// entered values, so OK can be pressed again.
					if (isSuccess) {
						Intent intent = new Intent(DeliverActivity.this,
								OrderDetailActivity.class);
						intent.putExtra("id", order.getPredetailid());
						// The detail screen opens in the seller role, and finish removes this form
						// so that back does not return to it.
						intent.putExtra("userRole", "seller");
						startActivity(intent);
						finish();
					}
				}
			});

		} catch (JSONException e) {
			// On a JSON error the trace is only printed, no request is sent and the user sees
			// nothing.
			e.printStackTrace();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Stores the row's tag, which ExpressAdapter.getView sets to the company name shown in
		// that row.
		expressCompany = (String) view.getTag();

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Gives one TextView row per name in the express_companys array; getItem returns the position,
	 * not the name.
	 */
	class ExpressAdapter extends BaseAdapter {
		String[] data = null;

		public ExpressAdapter() {
			data = getResources().getStringArray(R.array.express_companys);
		}

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				TextView txt = new TextView(DeliverActivity.this);
				txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimension(R.dimen.txt_size));
				String str = data[position];
				txt.setText(str);
				txt.setTag(str);
				convertView = txt;
			}
			// Text and tag are set again on every call, so a recycled row shows and reports the
			// company for its current position.
			TextView txt = (TextView) convertView;
			String str = data[position];
			txt.setText(str);
			txt.setTag(str);
			return txt;
		}

	}
}
