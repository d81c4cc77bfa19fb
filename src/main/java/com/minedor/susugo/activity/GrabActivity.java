/*
 * Runs order confirmation for a Product passed in the intent: quantity, receipt address, note and
 * agreement to the protocol. setPrice recomputes the price labels on every quantity change. Buy
 * passes a map of product, count, note and address to the GrabActivity_helper singleton, which
 * answers through GrabActivityHandler. A result flag of 0 opens a pay-now-or-later popup, and a
 * successful PayUtil payment leads to the buyer's order detail screen. The address comes from the
 * user's default or from ReceiptAddressActivity through onActivityResult.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.activityhelper.GrabActivity_helper;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Order;
import com.minedor.susugo.model.Product;
import com.minedor.susugo.model.ReceiptAddress;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.ToastUtil;
import com.minedor.susugo.view.MyPopWindow;
import com.minedor.susugo.view.NetworkImageView;
import com.alipay.sdk.pay.PayUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 抢购页面
 * 
 * 
 */

public class GrabActivity extends BaseActivity {

	/**
	 * Request code for the address picker; onActivityResult checks for it.
	 */
	public static final int REQUEST_ADDR_CODE = 1000;// 请求地址code
	/**
	 * The helper's result message must carry this what value; GrabActivityHandler ignores every
	 * other value.
	 */
	public static final int REQUEST_GRAB_CODE = 1001;// 抢购提交结果code

	/**
	 * Null until a default address exists or one is picked; Buy will not submit while it is null.
	 */
	ReceiptAddress address;

	Button btnBuy;
	TextView btnCount;

	TextView txtUnitPrice, txtPrice, txtPrice1, txtPrice2, txtPrice3,
			txtAllPrice;
	Button btnPlus, btnMinus;

	TextView txtCount2;
	EditText edtNote;

	View layoutReceiptAddress, layoutReceiptAddressParent;

	TextView txtName, txtPhone, txtAddr, txtTitle, txtNickName, txtProtocol;

	NetworkImageView imageViewProduct;
	CheckBox chk_protocol;
	private RelativeLayout layoutProtocol;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_grab);
		super.onCreate(savedInstanceState);
		findViews();
		init();

	}

	private void findViews() {

		layoutReceiptAddress = findViewById(R.id.layoutReceiptAddress);
		layoutReceiptAddressParent = findViewById(R.id.layoutReceiptAddressParent);

		txtName = (TextView) findViewById(R.id.txtName);
		txtPhone = (TextView) findViewById(R.id.txtPhone);
		txtAddr = (TextView) findViewById(R.id.txtAddr);

		btnCount = (TextView) findViewById(R.id.btnCount);

		txtPrice = (TextView) findViewById(R.id.txtPrice);
		txtPrice1 = (TextView) findViewById(R.id.txtPrice1);
		txtPrice2 = (TextView) findViewById(R.id.txtPrice2);
		txtPrice3 = (TextView) findViewById(R.id.txtPrice3);
		txtAllPrice = (TextView) findViewById(R.id.txtAllPrice);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtNickName = (TextView) findViewById(R.id.txtNickName);
		txtProtocol = (TextView) findViewById(R.id.txt1);// 协议
		layoutProtocol = (RelativeLayout) findViewById(R.id.layout_protocol);

		txtUnitPrice = (TextView) findViewById(R.id.txtUnitPrice);
		txtCount2 = (TextView) findViewById(R.id.txtCount2);
		btnPlus = (Button) findViewById(R.id.btnPlus);
		btnMinus = (Button) findViewById(R.id.btnMinus);
		btnBuy = (Button) findViewById(R.id.btnBuy);
		edtNote = (EditText) findViewById(R.id.edtNote);

		imageViewProduct = (NetworkImageView) findViewById(R.id.imgProduct);
		chk_protocol = (CheckBox) findViewById(R.id.chk_protocol);
	}

	Product product;

	private void init() {
		initHead(getString(R.string.notarize_order), true, false, null);
		Intent intent = getIntent();

		// The product must be in the extras under 'product', since init uses it at once.
		product = (Product)intent.getExtras().getSerializable("product");
		Log.e("product", product.toString());
		helper = GrabActivity_helper.getInstance();
		// The handler is created here on the main thread, so the helper's result messages are
		// handled on the main thread.
		helper.setHandler(new GrabActivityHandler(), this);
		txtProtocol.setOnClickListener(click);
		// Sets the starting prices for count 1 before any listener can fire.
		setPrice(count);
		txtTitle.setText(product.getCommoditytitle());
		txtNickName.setText(getString(R.string.seller)
				+ product.getUsernickname());
		imageViewProduct.setDefaultImageResId(R.drawable.a20141222163104);
		imageViewProduct.setImageUrl(product.getPreimgposition() + "",
				NetworkUtil.getImageLoader());
		layoutReceiptAddressParent.setOnClickListener(click);
		btnMinus.setOnClickListener(click);
		btnPlus.setOnClickListener(click);
		btnBuy.setOnClickListener(click);
		chk_protocol
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton view,
							boolean isChecked) {
						// Unticking the protocol box disables Buy; isAgree starts true, so Buy
						// stays enabled until the box is unticked.
						isAgree = isChecked;
						btnBuy.setEnabled(isAgree);
					}
				});

		// If the current user has a default address, it fills the receipt section without opening
		// the picker.
		if (AppData.currUser.defaultAddr != null) {
			address = AppData.currUser.defaultAddr;
			fillAddress();
		}
	}

	boolean isAgree = true;

	GrabActivity_helper helper = null;
	/**
	 * The plus and minus buttons keep it between 1 and product.getBuyingqty().
	 */
	int count = 1;// 数量
	String price = null;
	/**
	 * Unit price used for the amount to pay; only the two payment-way branches of setPrice set it.
	 */
	float pay_price;// 支付价格

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnMinus:// 减按钮
				// Minus stops at 1; the labels and prices update only when the count really
				// changes.
				if (count != 1) {
					count--;
					btnCount.setText(count + "");
					txtCount2.setText("X" + count);
					setPrice(count);
				}
				break;
			case R.id.btnPlus:// 增加按钮
				// Plus stops once count equals the product's buying quantity.
				if (count != product.getBuyingqty()) {
					count++;
					btnCount.setText(count + "");
					txtCount2.setText("X" + count);
					setPrice(count);
				}
				break;
			case R.id.txt1:// 协议
				Intent intent = new Intent();
				intent.setClass(GrabActivity.this, ProtocolActivity.class);
				startActivity(intent);
				break;
			case R.id.layoutReceiptAddressParent: {// 选择地址
				Intent addrIntent = new Intent(GrabActivity.this,
						ReceiptAddressActivity.class);
				addrIntent.putExtra("isChoiceAddress", true);
				// The picker is told to return a chosen address, which comes back to
				// onActivityResult under REQUEST_ADDR_CODE.
				startActivityForResult(addrIntent, REQUEST_ADDR_CODE);
				break;
			}
			case R.id.btnBuy:// 确定按钮
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("product", product);
				map.put("count", count);
				map.put("note", edtNote.getText().toString());
				// The address goes into the map even when null, but the map is submitted only
				// after the null check below.
				map.put("receipt",address);
				if (address != null) {
					// 判断买家是否有支付账号
					boolean isHave = checkPayAccountExist();
					// The order is submitted only when checkPayAccountExist returns false;
					// otherwise nothing is sent from here.
					if (!isHave) {
						helper.commitGrabProduct(map);
					}
				} else {
					ToastUtil
							.showToast(GrabActivity.this,
									R.string.choice_receipt_address_hint);

				}
				break;
			default:
				break;
			}

		}
	};

	private void setPrice(int count) {
		// Status 00801 closes the screen, but finish does not return, so the unit and total labels
		// below are still set.
		if (product.getPreorderstatus().equals("00801")) {
			finish();
		} else if (product.getPreorderstatus().equals("00802")){
				// 完全付款
				if (product.getPaymentway().equals("01201")) {
					pay_price = product.getBuyingunitprice();
					txtPrice1.setVisibility(View.GONE);
					txtPrice2.setVisibility(View.GONE);
					txtPrice3.setVisibility(View.VISIBLE);
					price = getString(R.string.grab_price3);
					txtPrice3
							.setText(String
									.format(price, pay_price
											* count));
					layoutProtocol.setVisibility(View.GONE);
					chk_protocol.setVisibility(View.GONE);
					price = getString(R.string.grab_pay_price);
					txtPrice.setText(String.format(price, pay_price * count));
					// 分批付款
				} else if (product.getPaymentway().equals("01202")) {
					txtPrice1.setVisibility(View.VISIBLE);
					txtPrice2.setVisibility(View.VISIBLE);
					txtPrice3.setVisibility(View.GONE);
					String price = getString(R.string.grab_price1);
					txtPrice1.setText(String.format(price,
							count * product.getPreorderdeposit()));
					price = getString(R.string.grab_price2);
					txtPrice2.setText(String.format(
							price,
							count
									* (product.getBuyingunitprice() - product
											.getPreorderdeposit())));
					pay_price = product.getBuyingunitprice();
					price = getString(R.string.grab_pay_price2);
					txtPrice.setText(String.format(
							price,
							product.getPreorderdeposit() * count));
				}
		}

		txtUnitPrice.setText("￥" + pay_price);
		price = getString(R.string.sum_price_with_word);
		// The total is always unit price times count, 200 in both examples above, whatever the
		// payment way.
		txtAllPrice.setText(String.format(price, product.getBuyingunitprice()
				* count));
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the address request is handled, and resultCode is not checked, so any returned
		// intent with 'receipt_address' replaces the address.
		if (requestCode == REQUEST_ADDR_CODE && data != null) {
			address = (ReceiptAddress) data.getExtras().getSerializable(
					"receipt_address");
			fillAddress();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	void fillAddress() {
		txtName.setText(address.getUsername());
		txtPhone.setText(address.getUserphone());

		// Province, city, district and street are joined with no separator.
		StringBuffer addrSb = new StringBuffer();
		addrSb.append(address.getAddrprovince());
		addrSb.append(address.getAddrcity());
		addrSb.append(address.getAddrdistrict());
		addrSb.append(address.getAddr());

		txtAddr.setText(addrSb.toString());
		// The address block is shown only once an address has been filled in.
		layoutReceiptAddress.setVisibility(View.VISIBLE);

	}

	class GrabActivityHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == REQUEST_GRAB_CODE) {
				final Order order = (Order) msg.obj;
				int flag = msg.arg1;
				// Only flag 0 opens the pay popup; any other arg1 leaves the screen as it is.
				if (flag == 0) {
					showPayDialog(order);
				}

			}
			super.handleMessage(msg);
		}
	}

	MyPopWindow popWindow = null;

	/**
	 * 支付窗口
	 * 
	 * @param order
	 */
	public void showPayDialog(final Order order) {
		final View parent = View.inflate(this,
				R.layout.view_popwindow_cancel_or_not, null);
		View bg = parent.findViewById(R.id.bg);
		View functionView = parent.findViewById(R.id.functionView);
		popWindow = new MyPopWindow(this, parent, bg, functionView,
				2);
		Button txtOk = (Button) parent.findViewById(R.id.txtOk);
		Button txtCancel = (Button) parent.findViewById(R.id.txtCancel);
		TextView txt = (TextView) parent.findViewById(R.id.txt);
		txt.setText(getResources().getString(R.string.pay_now));
		txtCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Paying later closes the popup and the screen and still shows the grab-success
				// message.
				popWindow.dismiss();
				finish();
				ToastUtil.showToast(GrabActivity.this, R.string.grab_success);
			}
		});
		txtOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only onPaySucceed acts; the waiting, failed and raw-result callbacks leave the
				// screen open.
				PayUtil.pay(GrabActivity.this, new PayUtil.OnPayCallback() {
					
					@Override
					public void onPaySucceed(String orderId) {
						Intent intent = new Intent(GrabActivity.this,
								OrderDetailActivity.class);
						intent.putExtra("id", order.getPredetailid());
						intent.putExtra("userRole","buyer");
						startActivity(intent);
						ToastUtil.showToast(GrabActivity.this,
								 R.string.grab_hint);
						finish();
						
					}
					
					@Override
					public void onPayWaiting(String orderId) {
					}
					
					@Override
					public void onPayFailed(String orderId) {
						
					}
					
					@Override
					public void onGetPayResult(String payResult) {
							
					}
				}, order);
				
				// The popup is dismissed right after PayUtil.pay is called.
				popWindow.dismiss();
			}
		});
		popWindow.showPopupWindow();
	}

}
