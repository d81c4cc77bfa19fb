/*
 * Shows one order's details to its buyer or its seller and offers the next action that the order's
 * processing state allows. init reads the order id and the role from the launching intent,
 * registers a new OrderDetailHandler with the helper from OrderDetailActivity_helper.getInstance()
 * and asks that helper for the order. The reply reaches the handler, which stores it in the order
 * field and calls fillData. fillData fills the views, draws the progress bar through
 * initStateLayout, and labels and tags btnOperation through setOperatioBuyer or setOperatioSeller;
 * the tag then picks the branch in buyonclick or sellonclick. The cancel, receipt and price popups
 * send requests through the helper, and success messages come back to the handler, which reloads
 * by calling init again.
 */
package com.minedor.susugo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.activityhelper.OrderDetailActivity_helper;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Order;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.ToastUtil;
import com.minedor.susugo.view.MyPopWindow;
import com.minedor.susugo.view.NetworkImageView;
import com.alipay.sdk.pay.PayUtil;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Relies on BaseActivity for the header (initHead, getRightTextView), the loading overlay
 * (showLoadingDialog, closeLoading) and the empty-result view (setNoDataView).
 */
public class OrderDetailActivity extends BaseActivity{
	
	private static final String TAG = "OrderDetailActivity";
	TextView txtName;
	TextView txtPhone;
	TextView txtAddr;
	TextView txtNickName;
	TextView txtTitle;
	TextView txtNote;
	TextView txtPrice;
	TextView txtCount;
	TextView txtPrice1;
	TextView txtPrice2;
	TextView txtPriceAll;
	TextView txtStatus;
	TextView txtCancelReason;
	NetworkImageView imageViewProduct;
	ImageView imgExpress = null;
	TextView txtExpress;
	TextView txtExpressCode;
	TextView txtOrderCode;
	TextView txtOrderTime;
	TextView txtPayHint;
	TextView txtEvaluate;
	LinearLayout layoutProgress1;
	LinearLayout layoutProgress2;
	LinearLayout layoutProgress3;
	LinearLayout layoutProgress4;
	LinearLayout layoutProgress5;
	LinearLayout layoutProgress;
	LinearLayout layoutFlowers;
	LinearLayout layoutCancelReason;
	RelativeLayout layoutTxtNote;
	Button btnOperation;
	Button btnContact;
	TextView btnModify;
	View stateView1;
	View stateView2;
	View stateView3;
	View stateView4;
	View stateView5;
	View stateLine1_r;
	View stateLine2_l;
	View stateLine2_r;
	View stateLine3_l;
	View stateLine3_r;
	View stateLine4_l;
	View stateLine4_r;
	View stateLine5_l;
	TextView stateTxt1;
	TextView stateTxt2;
	TextView stateTxt3;
	TextView stateTxt4;
	TextView stateTxt5;
	EditText edtPrice;
	TextView txtAllPrice;
	MyPopWindow popWindow;
	MyPopWindow priceModifyPopwin;
	OrderDetailActivity_helper helper = null;
	OrderDetailHandler handler = null;
	/**
	 * Null until the handler receives the first order reply. Every click listener and popup reads
	 * it, so those views must not be clickable before fillData has run.
	 */
	Order order = null;

	/**
	 * reasons is loaded from the cancel_reasons array in findViews. reason holds the entry
	 * currently picked in the cancel popup.
	 */
	String[] reasons;
	String reason;
	
	boolean isCreate;
	
	/**
	 * Set from the "userRole" extra. fillData and the contact button handle only the exact strings
	 * "buyer" and "seller"; any other value leaves the role-specific views as the layout defines
	 * them.
	 */
	String userRole;   //用来接收到底是卖家还是买家
	
	//买家操作
	
	final int CANCEL_BOOK = 1000;
	/**
	 * Each code has two uses: it is stored as btnOperation's tag to pick a click branch, and some
	 * of them are also compared with msg.arg1 in OrderDetailHandler. The same tag means "pay" in
	 * buyonclick and "remind the buyer to pay" in sellonclick.
	 */
	final int ORDER_GRAB = 1001;
	final int BUYT = 1002;
	final int BUY_PART = 1003;
	final int BUY_SURPLUS = 1004;
	final int REMIND_DELIVERY = 1005;
	final int RECEIVE = 1006;
	final int RATING = 1007;
	
	/**
	 * Five flower views, filled in findViews. Indexes 0 to 4 match the highest flower count
	 * fillData can show.
	 */
	View[] flowers;
	private View layoutContent;
	
	/*****************************************************/
	View.OnClickListener buyonclick = new View.OnClickListener() {
		// Kept as a field so the RATING branch can reuse one Intent variable across clicks; each
		// click assigns a new Intent.
		private Intent intent;
		@Override
		public void onClick(View view) {
			// The tag must be an Integer set by setOperatioBuyer. If no tag was set, unboxing null
			// throws here.
			int tag = (Integer) view.getTag();
			switch (tag) {
			
			case BUYT: // 立即购买
				// Starts a payment for the whole order. On success the button reads "paid" and is
				// disabled so the same payment cannot be started again from this screen.
				PayUtil.pay(OrderDetailActivity.this, new PayUtil.OnPayCallback() {
					
					@Override
					public void onPaySucceed(String orderId) {
						((Button)view).setText(R.string.paid);
						((Button)view).setEnabled(false);
						// Rebuilds the header without a right-hand action, which removes the
						// cancel-order entry that setOperatioBuyer adds while payment is pending.
						initHead(R.string.order_detail, true, false, null);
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
				},order);
				
				break;
			case BUY_PART://付订金
				PayUtil.pay(OrderDetailActivity.this, new PayUtil.OnPayCallback() {
					
					@Override
					public void onPaySucceed(String orderId) {
						((Button)view).setText(R.string.paid);
						((Button)view).setEnabled(false);
						initHead(R.string.order_detail, true, false, null);
					}

					@Override
					public void onPayWaiting(String orderId) {
						
					}

					@Override
					public void onGetPayResult(String payResult) {

					}

					@Override
					public void onPayFailed(String orderId) {
						
					}
				},order);

				break;
			case BUY_SURPLUS:// 付尾款
				PayUtil.pay(OrderDetailActivity.this, new PayUtil.OnPayCallback() {
					
					@Override
					public void onPaySucceed(String orderId) {
						((Button)view).setText(R.string.paid);
						((Button)view).setEnabled(false);
						initHead(R.string.order_detail, true, false, null);
					}

					@Override
					public void onPayWaiting(String orderId) {
						
					}

					@Override
					public void onGetPayResult(String payResult) {

					}

					@Override
					public void onPayFailed(String orderId) {
						
					}
				},order);

				break;
			case REMIND_DELIVERY:// 提醒发货
				// Reminds the seller (getPreordersperson) to ship. The buyer's nickname is passed
				// before the seller's, the reverse of the seller-side reminders.
				helper.sendRemind(AppData.currUser.userid, order.getPreordersperson(), 
						order.getUsernickname(), order.getSellersnickname(),order.getPredetailid(), "02204", "01401");	
				// Disabled after one send. Nothing in this class re-enables it, so a reload by
				// init leaves it disabled.
				btnOperation.setEnabled(false);
				break;
			// Receipt is not sent at once. The confirm popup calls notarizeReceipt, and the
			// RECEIPT_SUCCESS reply then reloads the order.
			case RECEIVE://收货
				        // 提供一个弹窗，弹出确认收货按钮，如果确认了那么收货。
						showConfirmPopWin(AppData.currUser.userid,order.getPredetailid());
				break;

			case RATING: 
				//评价
                 intent = new Intent(OrderDetailActivity.this, RatingActivity.class);
                 // RatingActivity receives the order id, the seller id as "userid" and the buyer
                 // id as "buyersid".
                 intent.putExtra("id", order.getPredetailid());
                 intent.putExtra("userid", order.getPreordersperson());
                 intent.putExtra("buyersid", order.getUsersid());
                 startActivity(intent);
			break;
				
			}

		}
	};
	
	/*****************************************************/
	//卖家操作
	View.OnClickListener sellonclick = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Same unboxing rule as buyonclick. Here the tags come from setOperatioSeller.
			int tag = (Integer) view.getTag();
			switch (tag) {
			case CANCEL_BOOK: //取消预订
				showCancelBookPopWin(order.getPredetailid());  //询问是否取消预订
				break;
								
			case BUYT: // 卖家提醒立即购买
				// Reminds the buyer (getUsersid) to pay in full. The seller's nickname goes first
				// as the sender; the last two codes pick the reminder type.
				helper.sendRemind(AppData.currUser.userid, order.getUsersid(), 
						order.getSellersnickname(), order.getUsernickname(),order.getPredetailid(),"02202","01402");
				// Disabled after one send, as on the buyer side, so one view can send each
				// reminder only once.
				btnOperation.setEnabled(false);
				break;
			
			case BUY_PART: // 提醒付定金
				helper.sendRemind(AppData.currUser.userid, order.getUsersid(), 
						order.getSellersnickname(),order.getUsernickname(), order.getPredetailid(),"02201","01402");
				btnOperation.setEnabled(false);
				break;
				
			case BUY_SURPLUS:// 提醒付尾款
				helper.sendRemind(AppData.currUser.userid, order.getUsersid(), 
						order.getSellersnickname(), order.getUsernickname(),order.getPredetailid(),"02203","01402");
				btnOperation.setEnabled(false);
				break;
			case REMIND_DELIVERY:
			
				// Hands the whole order to DeliverActivity. When the user comes back, onRestart
				// calls init, which shows the shipped state.
				Intent intent = new Intent(OrderDetailActivity.this, DeliverActivity.class);  //发货Activity
				intent.putExtra("order", order);
				startActivity(intent);
			break;
			}
			
		}
	};
	
	/*****************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate");
		setContentView(R.layout.activity_order_detail);
		super.onCreate(savedInstanceState);
		isCreate = true;
		// findViews must run before init, because the handler that init registers calls fillData,
		// and fillData writes into these views.
		findViews();
		init();
	
	}
	
	/**
	 * Looks up every view once into the fields and loads the cancel-reason strings. onCreate calls
	 * it before any order data exists.
	 */
	private void findViews(){
		reasons = getResources().getStringArray(R.array.cancel_reasons);
		
		txtName = (TextView) findViewById(R.id.txtName);
		txtPhone = (TextView) findViewById(R.id.txtPhone);
		txtAddr = (TextView) findViewById(R.id.txtAddr);
		txtTitle  = (TextView) findViewById(R.id.txtTitle);
		txtNote = (TextView) findViewById(R.id.txtNote);
		txtNickName  = (TextView) findViewById(R.id.txtNickName);
		txtPrice  = (TextView) findViewById(R.id.txtPrice);
		txtCount  = (TextView) findViewById(R.id.txtCount);
		txtPrice1  = (TextView) findViewById(R.id.txtPrice1);
		txtPrice2  = (TextView) findViewById(R.id.txtPrice2);
		txtPriceAll = (TextView) findViewById(R.id.txtPriceAll);
		stateTxt1 = (TextView) findViewById(R.id.stateTxt1);
		stateTxt2 = (TextView) findViewById(R.id.stateTxt2);
		stateTxt3 = (TextView) findViewById(R.id.stateTxt3);
		stateTxt4 = (TextView) findViewById(R.id.stateTxt4);
		stateTxt5 = (TextView) findViewById(R.id.stateTxt5);
		txtPayHint = (TextView) findViewById(R.id.tv_pay_hint);
		
		txtExpress = (TextView) findViewById(R.id.txtExpress);
		txtExpressCode = (TextView) findViewById(R.id.txtExpressCode);
		txtOrderCode = (TextView) findViewById(R.id.txtOrderCode);
		txtOrderTime = (TextView) findViewById(R.id.txtOrderTime);
		
		imgExpress = (ImageView) findViewById(R.id.imgExpress);
		imageViewProduct  = (NetworkImageView) findViewById(R.id.imgProduct);
		layoutProgress1 = (LinearLayout) findViewById(R.id.layoutProgress1);
		layoutProgress2 = (LinearLayout) findViewById(R.id.layoutProgress2);
		layoutProgress3 = (LinearLayout) findViewById(R.id.layoutProgress3);
		layoutProgress4 = (LinearLayout) findViewById(R.id.layoutProgress4);
		layoutProgress5 = (LinearLayout) findViewById(R.id.layoutProgress5);
		
		stateView1 = findViewById(R.id.stateView1);
		stateView2 = findViewById(R.id.stateView2);
		stateView3 = findViewById(R.id.stateView3);
		stateView4 = findViewById(R.id.stateView4);
		stateView5 = findViewById(R.id.stateView5);
		stateLine1_r = findViewById(R.id.stateLine1_r);
		stateLine2_l = findViewById(R.id.stateLine2_l);
		stateLine2_r = findViewById(R.id.stateLine2_r);
		stateLine3_l = findViewById(R.id.stateLine3_l);
		stateLine3_r = findViewById(R.id.stateLine3_r);
		stateLine4_l = findViewById(R.id.stateLine4_l);
		stateLine4_r = findViewById(R.id.stateLine4_r);
		stateLine5_l = findViewById(R.id.stateLine5_l);
		// layoutProduct is declared further down with layout. Both are plain fields, so their
		// place in the class does not matter.
		layoutProduct = findViewById(R.id.layoutProduct);
		btnContact = (Button)findViewById(R.id.btnContact);
		btnOperation = (Button) findViewById(R.id.btnOperation);
		btnModify = (TextView) findViewById(R.id.btnModify);
		txtEvaluate = (TextView) findViewById(R.id.tv_evaluate);
		txtStatus = (TextView) findViewById(R.id.txtStatus);
		txtCancelReason = (TextView) findViewById(R.id.txtCancelReason);
		layoutCancelReason = (LinearLayout) findViewById(R.id.layoutCancelReason);
		layoutProgress = (LinearLayout) findViewById(R.id.layoutProgress);
		layoutTxtNote   = (RelativeLayout)findViewById(R.id.layoutTxtNote);
		layoutFlowers = (LinearLayout) findViewById(R.id.layoutFlowers);
		// layoutContent is the view the loading overlay covers. layout is where setNoDataView
		// places the empty-result view.
		layoutContent = findViewById(R.id.scrollView1);
		layout = (RelativeLayout)findViewById(R.id.layout);
		// Fixed at five entries. fillData paints the first getFlowerqty() of them, so that count
		// must stay between 0 and 5.
		flowers = new View[5];
		flowers[0] = findViewById(R.id.flower1);
		flowers[1] = findViewById(R.id.flower2);
		flowers[2] = findViewById(R.id.flower3);
		flowers[3] = findViewById(R.id.flower4);
		flowers[4] = findViewById(R.id.flower5);
	
	}

	@Override
	protected void onRestart() {
		// Runs again whenever the activity returns to the foreground, for example after
		// DeliverActivity. A fresh request makes the page show any state change made elsewhere.
		init();
		Log.e(TAG, "发货完之后刷新数据");
		super.onRestart();
	}
	
	private void init(){
		// Both extras are required. A missing "id" or "userRole" leaves null values that later
		// calls dereference.
		String id = getIntent().getExtras().getString("id");
		userRole = getIntent().getExtras().getString("userRole");
		Log.e("userRole  卖家还是卖家", userRole);
		Log.e("predetailid  订单ID", id);
		initHead(R.string.order_detail, true, false, null);
		// The helper comes from getInstance(). Each init call makes a new handler and registers it
		// with setHandler, so replies go to the handler from the latest call.
		helper = OrderDetailActivity_helper.getInstance();
		handler = new OrderDetailHandler();
		helper.setHandler(this, handler);
		// If the loading overlay reports no data, the callback posts an empty message whose what
		// is 1003. The handler turns that into the no-data view.
		showLoadingDialog(this, layoutContent, null, 0, new BaseActivity.NoDataCallBack() {
			
			@Override
			public void noDataCallBack() {
				handler.sendEmptyMessage(1003);
			}
		});
		// The result arrives later as a handler message with arg1 set to WHAT_ORDER. The order
		// field is not filled before then.
		helper.requestOrder(id);
		
	}
	
	/**
	 * Receives the helper's results on the main thread and sends each to the screen action it
	 * needs. Every branch except the last tests msg.arg1; the no-data case is found by msg.what.
	 */
	class OrderDetailHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			
			// The message object must be an Order. An order with a null getPredetailid() is
			// treated as not yet created: only a toast is shown and the views keep their layout
			// defaults.
			if (msg.arg1 == OrderDetailActivity_helper.WHAT_ORDER) {
				order = (Order) msg.obj;
				Log.e("order", order.toString());
				if (order.getPredetailid() == null) {
					 ToastUtil.showToast(OrderDetailActivity.this, R.string.order_not_created);
				} else {
					fillData();
				}
			
			} else if (msg.arg1 == ORDER_GRAB) { // 抢单的时候
				
			} else if (msg.arg1 == BUYT) { // 立即购买的时候
				
			} else if (msg.arg1 == BUY_PART) { // 异步付订金之后
				// Shows a toast and closes the screen rather than reloading it.
				ToastUtil.showToast(OrderDetailActivity.this, R.string.pay_success);	
				finish();
			} else if (msg.arg1 == OrderDetailActivity_helper.MODIFY_SUCCESS) {  //修改价格之后重新请求数据
				
				ToastUtil.showToast(OrderDetailActivity.this, R.string.modify_success);
				// Reloads the order after a price change so the totals show the new price. init
				// also registers a new handler.
				init();
			} else if (msg.arg1 == OrderDetailActivity_helper.RECEIPT_SUCCESS) { // 确认收货之后重新请求数据
				init();
			}else if (msg.what == 1003) {
				setNoDataView(OrderDetailActivity.this, layout, 0, 0);
			}
			super.handleMessage(msg);
		}
		
	}
	private RelativeLayout layout;
	View layoutProduct;
	
	/**
	 * Turns the loaded order into screen content. The common fields come first. Then the role and
	 * the payment way choose the price lines, the progress layout and the action button, and the
	 * processing state chooses the step and any status text. Expects order to be set and its
	 * string fields non-null.
	 */
	void fillData(){
		closeLoading(layoutContent);
		
		txtName.setText(getString(R.string.consignee)+order.getUsername());
		txtPhone.setText(order.getUserphone()); 
		txtAddr.setText(getString(R.string.address)+order.getPredetailaddress());
		txtNote.setText(order.getPredetailnote());
	
		txtTitle.setText(order.getCommoditytitle());
		
		txtNickName.setText(getString(R.string.seller)+order.getSellersnickname());
		imageViewProduct.setDefaultImageResId(R.drawable.a20141222163104);
		// Contact and product-tile clicks go to the shared click listener, which branches on view
		// id.
		btnContact.setOnClickListener(click);
		layoutProduct.setOnClickListener(click); 
		// Concatenating with an empty string turns a null position into the text "null" instead of
		// passing null to setImageUrl.
		imageViewProduct.setImageUrl(""+order.getPreimgposition(), NetworkUtil.getImageLoader());
		txtPrice.setText("￥"+order.getPredetailprice());
		txtCount.setText("x"+order.getPredetailqty());
		String priceAll = getString(R.string.sum_price_with_word);
		String peice1 = getString(R.string.order_price1);
		String peice2 = getString(R.string.order_price2);
		// With no logistics company set, only a placeholder is shown and the tracking-number line
		// is left unchanged.
		if (order.getPredetaillogistics()==null||order.getPredetaillogistics().equals("")) {
			txtExpress.setText(getString(R.string.noexpress));
		} else {
			txtExpress.setText(order.getPredetaillogistics());
			txtExpressCode.setText(String.format(getString(R.string.express_code2), order.getPredetailexpressno()));
		} 
		txtOrderCode.setText(String.format(getString(R.string.order_code), order.getPredetailid()));
		// Drops everything from the last dot onward, so "hh:mm:ss.0" becomes "hh:mm:ss". A value
		// with no dot makes lastIndexOf return -1, and substring then throws.
		txtOrderTime.setText(getString(R.string.order_time)+order.getPredetaildata().substring(0, order.getPredetaildata().lastIndexOf(".")));
		
		// The nickname set above is set again per role: a buyer sees the seller's name and a
		// seller sees the buyer's name.
		if (userRole.equals("buyer")) {
			txtNickName.setText(getString(R.string.seller)+order.getSellersnickname());
			setOperatioBuyer();
			if (order.getPaymentway().equals("01201")) { // 全款
				txtPrice1.setVisibility(View.GONE);
				txtPrice2.setVisibility(View.GONE);
				// Full payment shows only the total, price times quantity. For example, 50 times 3
				// gives 150 in the sum_price_with_word format.
				txtPriceAll.setText(String.format(priceAll, order.getPredetailprice()*order.getPredetailqty()));
				if (order.getProcessingstate().equals("00902")) { //资金未托管
					initStateLayout(1, 1, 1, getResources().getStringArray(R.array.buyer_state_2)); // 全款等待付款状态
				} else if (order.getProcessingstate().equals("00903") || order.getProcessingstate().equals("00905")) {
					initStateLayout(1, 1, 4, getResources().getStringArray(R.array.buyer_state_2));   //全款等待付款之后的状态
				} else if (order.getProcessingstate().equals("00907")) { // 交易完成
					initStateLayout(1, 1, 5, getResources().getStringArray(R.array.buyer_state_2));
				}
			} else if (order.getPaymentway().equals("01202")) { // 定金
				txtPrice1.setVisibility(View.VISIBLE);
				// A deposit order splits the total into two lines. With price 100, deposit 30 and
				// quantity 2, line one shows 60, line two shows (100 - 30) * 2 = 140, and the
				// total shows 200.
				txtPrice1.setText(String.format(peice1, order.getPreorderdeposit()*order.getPredetailqty()));
				txtPrice2.setVisibility(View.VISIBLE);
				txtPrice2.setText(String.format(peice2, (order.getPredetailprice()-order.getPreorderdeposit())*order.getPredetailqty()));
				txtPriceAll.setText(String.format(priceAll, order.getPredetailprice()*order.getPredetailqty()));
				if (order.getProcessingstate().equals("00902")) { //资金未托管
					initStateLayout(1, 2, 1, getResources().getStringArray(R.array.buyer_state_1));
				} else if (order.getProcessingstate().equals("00904")) {
					initStateLayout(1, 2, 2, getResources().getStringArray(R.array.buyer_state_1)); // 定金之后等待付尾款
				} else if (order.getProcessingstate().equals("00903") || order.getProcessingstate().equals("00905")) {
					initStateLayout(1, 2, 4, getResources().getStringArray(R.array.buyer_state_1));
				} else if (order.getProcessingstate().equals("00907")) { // 交易完成
					initStateLayout(1, 2, 5, getResources().getStringArray(R.array.buyer_state_1));
				}
			}
			
			// Checked after the payment-way branch, so a cancelled order overrides the
			// visibilities set above. It hides the progress bar, shows the note text as the cancel
			// reason, and still formats both price lines; those lines are hidden only for full
			// payment.
			if (order.getProcessingstate().equals("00908")) {
				txtStatus.setText("订单已取消");
				txtStatus.setTextColor(getResources().getColor(R.color.bg_gray3));
				txtStatus.setVisibility(View.VISIBLE);
				txtCancelReason.setText("原因："+order.getPredetailnote());
				layoutCancelReason.setVisibility(View.VISIBLE);
				layoutProgress.setVisibility(View.GONE);
				if (order.getPaymentway().equals("01201")) {
					txtPrice1.setVisibility(View.GONE); 
					txtPrice2.setVisibility(View.GONE);
				}
				txtPrice1.setText(String.format(peice1, order.getPreorderdeposit()*order.getPredetailqty()));
				txtPrice2.setText(String.format(peice2, (order.getPredetailprice()-order.getPreorderdeposit())*order.getPredetailqty()));
				txtPriceAll.setText(String.format(priceAll, order.getPredetailprice()*order.getPredetailqty()));
				layoutTxtNote.setVisibility(View.GONE);
			} else if (order.getProcessingstate().equals("00907")&&order.getIsevaluation().equals("00201")) {
				txtStatus.setText(R.string.deal_complete);
				txtStatus.setTextColor(getResources().getColor(R.color.main_color));
				txtStatus.setVisibility(View.VISIBLE);
				txtEvaluate.setVisibility(View.VISIBLE);
				txtEvaluate.setText(R.string.send_flowers2);
				layoutFlowers.setVisibility(View.VISIBLE);
				// The count is parsed from a string; text that is not a number throws
				// NumberFormatException. Each flower up to that count turns red.
				for (int i = 0; i < Integer.parseInt(order.getFlowerqty()); i++) {
					
					flowers[i].setBackgroundResource(R.drawable.flower_red);
				}
				txtEvaluate.setVisibility(View.VISIBLE);
			}
		} else if (userRole.equals("seller")) {
			txtNickName.setText(getString(R.string.buyer)+order.getUsernickname());
			// Any payment way other than 01201 counts as 2, so the seller bar uses the five-step
			// array and the deposit layout.
			int payment = 1;
			if (order.getPaymentway().equals("01201")) {   //全款类型---流程少一个状态
				payment = 1;
			} else {
				payment = 2;
			}
			String[] stateStr;
			if (payment == 1) {
				stateStr = getResources().getStringArray(R.array.seller_state);
			} else {
				stateStr = getResources().getStringArray(R.array.seller_state_2);
			}
			
			// Price lines follow the same rules as on the buyer side. Here only the two known
			// payment-way codes change visibility.
			if (order.getPaymentway().equals("01201")) {   // 全款
				txtPrice1.setVisibility(View.GONE);
				txtPrice2.setVisibility(View.GONE);
				txtPriceAll.setText(String.format(priceAll, order.getPredetailprice()*order.getPredetailqty()));
			} else if (order.getPaymentway().equals("01202")) {   // 定金
				txtPrice1.setVisibility(View.VISIBLE);
				txtPrice2.setVisibility(View.VISIBLE);
				txtPrice1.setText(String.format(peice1, order.getPreorderdeposit()*order.getPredetailqty()));
				txtPrice2.setText(String.format(peice2, (order.getPredetailprice()-order.getPreorderdeposit())*order.getPredetailqty()));
				txtPriceAll.setText(String.format(priceAll, order.getPredetailprice()*order.getPredetailqty()));
			}
			
			setOperatioSeller();
			// Only this state makes the price-modify link visible and wires it to the click
			// listener.
			if (order.getProcessingstate().equals("00902")) {
				initStateLayout(2, payment, 1, stateStr); // 等待付款状态
				btnModify.setVisibility(View.VISIBLE);
				btnModify.setOnClickListener(click);
			} else if (order.getProcessingstate().equals("00904")) {
				initStateLayout(2, payment, 2, stateStr); // 等待付尾款的状态
			} else if (order.getProcessingstate().equals("00903")) {
				initStateLayout(2, payment, 3, stateStr);   //发货状态
			} else if (order.getProcessingstate().equals("00905")) {
				initStateLayout(2, payment, 4, stateStr);
				txtStatus.setText("等待买家收货");
				txtStatus.setVisibility(View.VISIBLE);
			} else if (order.getProcessingstate().equals("00907")) { 
				initStateLayout(2, payment, 5, stateStr);
				// In the completed state the evaluation flag picks the status text. Only 00201
				// shows the flowers and the evaluation label, as on the buyer side.
				if (order.getIsevaluation().equals("00202")) {  //买家已收货
					txtStatus.setText("买家已收货");
				} else if (order.getIsevaluation().equals("00201")) {  // 交易完成
					txtStatus.setText("交易完成");
					layoutFlowers.setVisibility(View.VISIBLE);
					for (int i = 0; i < Integer.parseInt(order.getFlowerqty()); i++) {
						
						flowers[i].setBackgroundResource(R.drawable.flower_red);
					}
					txtEvaluate.setVisibility(View.VISIBLE);
				}
				
				txtStatus.setVisibility(View.VISIBLE);
			} else if (order.getProcessingstate().equals("00908")) {
				txtStatus.setText("订单已取消");
				txtStatus.setTextColor(getResources().getColor(R.color.bg_gray3));
				txtStatus.setVisibility(View.VISIBLE);
				txtCancelReason.setText("原因："+order.getPredetailnote());
				layoutCancelReason.setVisibility(View.VISIBLE);
				layoutProgress.setVisibility(View.GONE);
				if (order.getPaymentway().equals("01201")) {
					txtPrice1.setVisibility(View.GONE);
					txtPrice2.setVisibility(View.GONE);
				}
				txtPrice1.setText(String.format(peice1, order.getPreorderdeposit()*order.getPredetailqty()));
				txtPrice2.setText(String.format(peice2, (order.getPredetailprice()-order.getPreorderdeposit())*order.getPredetailqty()));
				txtPriceAll.setText(String.format(priceAll, order.getPredetailprice()*order.getPredetailqty()));
				layoutTxtNote.setVisibility(View.GONE);
			}
			
		}
		
		
		// Repeats the logistics text set earlier and also swaps in the express icon. Without a
		// company the icon keeps its layout image.
		if (order.getPredetaillogistics() != null && !order.getPredetaillogistics().equals("")) { //物流，如圆通，顺丰。
			imgExpress.setImageResource(R.drawable.icon_express);
			txtExpress.setText(order.getPredetaillogistics());
		
		}
		
	}
	
	
	/**
	 * 买家可以对订单进行的一些操作
	 */
	private void setOperatioBuyer() {
		//获取订单操作状态，决定订单可以进行的操作
		String processingState = order.getProcessingstate();  
		
		// Only the awaiting-payment state adds a cancel-order action to the header. It opens the
		// same reason popup that sellonclick's CANCEL_BOOK branch uses.
		if (processingState.equals("00902")) { // 已下单，等待付款
			
			//更改标题状态
			initHead(R.string.order_detail, true, true, getRightTextView(R.string.cancle_order, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showCancelBookPopWin(order.getPredetailid()); // 取消订单
				}
			}));
			txtPayHint.setVisibility(View.VISIBLE);
			// The button's text and tag both follow the payment way. Its tag decides which payment
			// branch buyonclick runs.
			if (order.getPaymentway().equals("01201")) {
				btnOperation.setVisibility(View.VISIBLE);
				btnOperation.setText(R.string.buyt);
				btnOperation.setTag(BUYT);
			} else if (order.getPaymentway().equals("01202")) { // 付定金
				btnOperation.setVisibility(View.VISIBLE);
				btnOperation.setText(R.string.buy_part);
				btnOperation.setTag(BUY_PART);
			}
		
		}else if (processingState.equals("00904")) { // 等待付尾款
			btnOperation.setVisibility(View.VISIBLE);
			btnOperation.setText(R.string.buy_surplus);
			btnOperation.setTag(BUY_SURPLUS);
		} else if (processingState.equals("00903")) { // 等待发货
			btnOperation.setVisibility(View.VISIBLE);
			btnOperation.setText(R.string.remind_delivery);
			btnOperation.setTag(REMIND_DELIVERY);
		} else if (processingState.equals("00905")) { // 待收货
			btnOperation.setVisibility(View.VISIBLE);
			btnOperation.setText(R.string.receive);
			btnOperation.setTag(RECEIVE);
		} else if (processingState.equals("00907")) { // 交易完成
			// A completed order keeps the RATING tag either way. The button is hidden once
			// evaluation code 00201 is set, so rating can start only before that.
			if (order.getIsevaluation().equals("00201")) {   //已评价
				btnOperation.setVisibility(View.GONE);
			} else {
				btnOperation.setVisibility(View.VISIBLE);
			}
			
			btnOperation.setText(R.string.rating);
			btnOperation.setTag(RATING);
		} else if (processingState.equals("00908")) { // 订单已取消
			btnOperation.setVisibility(View.GONE);
		}
		// Set after the state chain, so the tag chosen above is in place before any click reaches
		// buyonclick.
		btnOperation.setOnClickListener(buyonclick);
	}

	/**
	 * 卖家可以对订单进行的一些操作
	 */
	private void setOperatioSeller() {
		// The same tags as the buyer side are reused, but sellonclick reads them as reminders or
		// as the delivery screen.
		String processingState = order.getProcessingstate(); 
		
		if (processingState.equals("00902")) { // 等待购买付款 显示是提醒立即购买还是付定金
			if (order.getPaymentway().equals("01201")) {
				btnOperation.setText(R.string.remind_pay);
				// BUYT here makes sellonclick send a pay-now reminder. It does not start a
				// payment.
				btnOperation.setTag(BUYT); //立即购买的操作，其实是卖家提醒买家立即购买
				btnOperation.setVisibility(View.VISIBLE);
				
			} else if (order.getPaymentway().equals("01202")){
				btnOperation.setText(R.string.order_seller_remind_pay_part);
				btnOperation.setTag(BUY_PART);
				btnOperation.setVisibility(View.VISIBLE);
			} 
		} else if (processingState.equals("00904")) {   // 定金之后提醒买家付尾款
			btnOperation.setText(R.string.order_seller_remind_pay_surplus);
			btnOperation.setTag(BUY_SURPLUS);
			btnOperation.setVisibility(View.VISIBLE);
		} else if (processingState.equals("00903")) {  //等待发货
			btnOperation.setText(R.string.delivery2);
			btnOperation.setTag(REMIND_DELIVERY);
			btnOperation.setVisibility(View.VISIBLE);
		} 
		else if (processingState.equals("00905")) { // 待收货
			btnOperation.setVisibility(View.GONE);
		} 
		// sellonclick replaces any buyer listener, so one btnOperation serves whichever role the
		// screen was opened with.
		btnOperation.setOnClickListener(sellonclick);
		
	}

	/**
	 * @param orderRole 买家卖家
	 * @param paymentway 全款定金
	 * @param progress 哪个进度
	 * 
	 */
	private void initStateLayout(int orderRole, int paymentway, int progress, String[] stateStr) {
		// orderRole 1 is the buyer and 2 the seller; paymentway 1 is full payment and 2 deposit;
		// progress runs from 1 to 5. Hidden steps take no label. The buyer full-payment bar uses
		// steps 1, 4 and 5 with three strings, the buyer deposit bar hides step 3 and reads
		// indexes 0, 1, 4 and 3, the seller full-payment bar hides step 2, and the seller deposit
		// bar uses all five. So each array must be at least as long as the highest index read from
		// it.
		if (orderRole == 1) { // 买家
			if (paymentway == 1) {  // 全款
				layoutProgress2.setVisibility(View.GONE);
				layoutProgress3.setVisibility(View.GONE);
				stateTxt1.setText(stateStr[0]);
				stateTxt4.setText(stateStr[1]);
				stateTxt5.setText(stateStr[2]);
			} else { // 定金
				layoutProgress3.setVisibility(View.GONE);
				stateTxt1.setText(stateStr[0]);
				stateTxt2.setText(stateStr[1]);
				stateTxt4.setText(stateStr[4]);
				stateTxt5.setText(stateStr[3]);
			}
		} else if (orderRole == 2) { //卖家
			
			if (paymentway == 1) {   //全款
				layoutProgress2.setVisibility(View.GONE);
				
				stateTxt1.setText(stateStr[0]);
				stateTxt3.setText(stateStr[1]);
				stateTxt4.setText(stateStr[2]);
				stateTxt5.setText(stateStr[3]);
				
			} else {    // 定金
				stateTxt1.setText(stateStr[0]);
				stateTxt2.setText(stateStr[1]);
				stateTxt3.setText(stateStr[2]);
				stateTxt4.setText(stateStr[3]);
				stateTxt5.setText(stateStr[4]);
			}
		}
		
		// Each progress value paints the nodes, connecting lines and labels up to that step in the
		// main color; stateView1 is painted only at progress 1. For example, a buyer full-payment
		// order in state 00903 gets progress 4: with steps 2 and 3 hidden, labels 1 and 4 and the
		// lines into step 4 are highlighted.
		if (progress == 1) {
			
			stateView1.setBackgroundResource(R.drawable.state_red);
			stateLine1_r.setBackgroundColor(getResources().getColor(R.color.txt_gray));
			
			stateTxt1.setTextColor(getResources().getColor(R.color.main_color));
			
		} else if (progress == 2) {
			
			
			stateView2.setBackgroundResource(R.drawable.state_red);
			
			stateLine2_l.setBackgroundColor(getResources().getColor(R.color.main_color));
			stateLine1_r.setBackgroundColor(getResources().getColor(R.color.main_color));
			
			stateTxt1.setTextColor(getResources().getColor(R.color.main_color));
			stateTxt2.setTextColor(getResources().getColor(R.color.main_color));
			
		} else if (progress == 3) {
			stateView2.setBackgroundResource(R.drawable.state_red);
			
			stateLine2_l.setBackgroundColor(getResources().getColor(R.color.main_color));
			
			stateLine1_r.setBackgroundColor(getResources().getColor(R.color.main_color));
			stateView3.setBackgroundResource(R.drawable.state_red);
			
			stateLine2_r.setBackgroundColor(getResources().getColor(R.color.main_color));
			stateLine3_l.setBackgroundColor(getResources().getColor(R.color.main_color));
			
			stateTxt1.setTextColor(getResources().getColor(R.color.main_color));
			stateTxt2.setTextColor(getResources().getColor(R.color.main_color));
			stateTxt3.setTextColor(getResources().getColor(R.color.main_color));
			
		} else if (progress == 4) {
			stateView2.setBackgroundResource(R.drawable.state_red);
			
			stateLine2_l.setBackgroundColor(getResources().getColor(R.color.main_color));
			stateLine1_r.setBackgroundColor(getResources().getColor(R.color.main_color));
			stateView3.setBackgroundResource(R.drawable.state_red);
			
			stateLine2_r.setBackgroundColor(getResources().getColor(R.color.main_color));
			stateLine3_l.setBackgroundColor(getResources().getColor(R.color.main_color));
			
			stateView4.setBackgroundResource(R.drawable.state_red);
			stateLine4_l.setBackgroundColor(getResources().getColor(R.color.main_color));
			stateLine3_r.setBackgroundColor(getResources().getColor(R.color.main_color));
			
			stateTxt1.setTextColor(getResources().getColor(R.color.main_color));
			stateTxt2.setTextColor(getResources().getColor(R.color.main_color));
			stateTxt3.setTextColor(getResources().getColor(R.color.main_color));
			stateTxt4.setTextColor(getResources().getColor(R.color.main_color));
			
		} else if (progress == 5) {
			stateView2.setBackgroundResource(R.drawable.state_red);
			
			stateLine2_l.setBackgroundColor(getResources().getColor(R.color.main_color));
			stateLine1_r.setBackgroundColor(getResources().getColor(R.color.main_color));
			
			stateView3.setBackgroundResource(R.drawable.state_red);
			stateLine2_r.setBackgroundColor(getResources().getColor(R.color.main_color));
			stateLine3_l.setBackgroundColor(getResources().getColor(R.color.main_color));
			
			stateView4.setBackgroundResource(R.drawable.state_red);
			stateView5.setBackgroundResource(R.drawable.state_red);
			stateLine4_l.setBackgroundColor(getResources().getColor(R.color.main_color));
			stateLine3_r.setBackgroundColor(getResources().getColor(R.color.main_color));
			
			stateLine4_r.setBackgroundColor(getResources().getColor(R.color.main_color));
			stateView5.setBackgroundResource(R.drawable.state_red);
			stateLine5_l.setBackgroundColor(getResources().getColor(R.color.main_color));
			
			stateTxt1.setTextColor(getResources().getColor(R.color.main_color));
			stateTxt2.setTextColor(getResources().getColor(R.color.main_color));
			stateTxt3.setTextColor(getResources().getColor(R.color.main_color));
			stateTxt4.setTextColor(getResources().getColor(R.color.main_color));
			stateTxt5.setTextColor(getResources().getColor(R.color.main_color));
		}
		
	}

	public void showCancelBookPopWin(final String predetailid) {

		// Builds a bottom popup with a picker over the cancel reasons. It is stored in popWindow
		// so onBackPressed can close it.
		View view = View.inflate(this, R.layout.view_popwindow_cancel_book, null);
		View bg = view.findViewById(R.id.bg);
		View functionView = view.findViewById(R.id.functionView);
		popWindow = new MyPopWindow(this, view, bg, functionView, MyPopWindow.PLACE_BOTTOM);
		NumberPicker npCancelReason = (NumberPicker) view.findViewById(R.id.np_cancel_reason);
		// The change listener fires only when the wheel moves, so the first reason is preset for a
		// user who confirms without scrolling.
		reason = reasons[0];
		npCancelReason.setDisplayedValues(reasons);
		npCancelReason.setMinValue(0);
		npCancelReason.setMaxValue(reasons.length-1);
		
		npCancelReason.setFocusable(true);
		npCancelReason.setFocusableInTouchMode(true);
		npCancelReason.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				
				reason = reasons[newVal];
			}
		});
		TextView cancel = (TextView) view.findViewById(R.id.txtCancelSure);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends the cancel with the order's own id and the picked reason, then closes the
				// screen at once rather than waiting for a reply.
				helper.cancleOrder(order.getPredetailid(),reason);
				popWindow.dismiss();
				finish();
			}
		});
		popWindow.showPopupWindow();
	}
	
	public void showConfirmPopWin(final String id, final String predetailid) {
		
		// Builds a centered yes/no popup for confirming receipt. It replaces popWindow, so back
		// closes whichever of the two popups was built last.
		View view = View.inflate(this, R.layout.view_popwindow_cancel_or_not, null);
		View bg = view.findViewById(R.id.bg);
		View functionView = view.findViewById(R.id.functionView);
		popWindow = new MyPopWindow(this, view, bg, functionView, MyPopWindow.PLACE_CENTER);
	
		Button txtOk = (Button) view.findViewById(R.id.txtOk);
		Button txtCancel = (Button) view.findViewById(R.id.txtCancel);
		TextView txt = (TextView) view.findViewById(R.id.txt);
		txt.setText(getResources().getString(R.string.cancel_recieve_or_not));
		
		
		txtCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popWindow.dismiss();
			}
		});
		txtOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the OK button sends the receipt request. The handler's RECEIPT_SUCCESS
				// branch then reloads the order.
				helper.notarizeReceipt(id, predetailid);
				popWindow.dismiss();
			}
		});
		popWindow.showPopupWindow();
	}

	@Override
	public void onBackPressed() {
		// The first back press closes an open popWindow. Only a press with no popup showing leaves
		// the activity.
		if (popWindow!=null&&popWindow.isShowing()) {
			popWindow.dismiss();
		} else {
			super.onBackPressed();
		}
		
	}
	
	
	
	View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Shared by the contact button, the product tile and the price-modify link. The chat
			// partner is the other side of the order: the seller for a buyer, the buyer for a
			// seller.
			switch (v.getId()) {
			
			case R.id.btnContact:   //联系回话
				
				//进入联系Activity	根据不同的角色决定联系人
				Intent intent = new Intent(OrderDetailActivity.this, ChatActivity.class);
				if (userRole.equals("buyer")) {   //买家  -- 联系卖家
					intent.putExtra("userid", order.getPreordersperson());
				} else if (userRole.equals("seller")) {  // 卖家 -- 联系买家
					intent.putExtra("userid", order.getUsersid());
				}
				
				startActivity(intent);
				break;
				
			case R.id.layoutProduct:   // 进入预订单商品
				
				Intent intent2 = new Intent(OrderDetailActivity.this, ProductActivity.class);
				
				
				intent2.putExtra("id", order.getPreorderid());
				startActivity(intent2);
				break;
			
			case R.id.btnOperation:
				
				Intent intent3 = new Intent(OrderDetailActivity.this, ChatActivity.class);
				if (userRole.equals("buyer")) {   //买家  -- 联系卖家
					intent3.putExtra("userid", order.getPreordersperson());
				} else if (userRole.equals("seller")) {  // 卖家 -- 联系买家
					intent3.putExtra("userid", order.getUsersid());
				}
				startActivity(intent3);
				break;
				
			case R.id.btnModify: 
				//修改商品价格
				showPriceModifyPopWin();
				break;
				
			}
		}
	};

	public void showPriceModifyPopWin() {
		// Builds the centered price-edit popup. It starts with the current unit price and total,
		// and the total is recalculated as the user types.
		View view = View.inflate(this, R.layout.view_popupwindow_modify_price, null);
		View bg   = view.findViewById(R.id.bg);
		View functionView = view.findViewById(R.id.functionView);
		Button btnOk = (Button) view.findViewById(R.id.txtOk);
		Button btnCancel = (Button) view.findViewById(R.id.txtCancel);
		edtPrice = (EditText) view.findViewById(R.id.edt_price);
		TextView txtCount = (TextView) view.findViewById(R.id.txt_count);
		txtAllPrice = (TextView) view.findViewById(R.id.txt_all_price);
		//设置商品原价
		edtPrice.setText(String.valueOf(order.getPredetailprice()));
		//设置商品数量
		txtCount.setText("X "+order.getPredetailqty());
		//合计金额
		txtAllPrice.setText(String.valueOf(order.getPredetailprice()*order.getPredetailqty()));
		//监听商品原价改变，当商品原价修改时 总价也随着改变
		edtPrice.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				//保证输入改变时，输入实数必须是我们货币形式
				if (s.toString().matches("^[0-9]+(\\.[0-9]{0,2})?$")) {
					
					// Runs only for digits with an optional dot and at most two decimals, so "12."
					// and "12.5" pass and "12.345" does not. For example, "12.5" with quantity 3
					// shows 37.5.
					float orderProductPrice = Float.parseFloat(s.toString());
					txtAllPrice.setText(String.valueOf(orderProductPrice*order.getPredetailqty()));
					
				} else {
					// Any text the pattern rejects, including empty text, resets the shown total
					// to 0 instead of leaving the last good value.
					txtAllPrice.setText("0");
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				double orderProductPrice;
				try {
					// The stored text is parsed again here, not taken from the total. Empty or
					// non-numeric input throws NumberFormatException and ends with a toast.
					orderProductPrice = Double.parseDouble(edtPrice.getText().toString());
				} catch (NumberFormatException e) {
					// 输入为空或不是数字
					Toast.makeText(OrderDetailActivity.this, R.string.product_price_illegal, Toast.LENGTH_SHORT).show();
					return;
				}
				Log.e("OrderDetailActivity", "解析orderProductPrice=="+orderProductPrice);
				
				// The new unit price must be strictly greater than the deposit. With a deposit of
				// 30, 30 is rejected and 30.01 is accepted.
				if (orderProductPrice<=order.getPreorderdeposit()) {   //小于等于定金
					Toast.makeText(OrderDetailActivity.this, R.string.product_price_illegal, Toast.LENGTH_SHORT).show();
				} else {   //其他情况通过
					//异步修改商品价格  	修改成功，刷新本页面
					helper.modifyOrderPrice(order.getPredetailid(),orderProductPrice);
					// The popup closes as soon as the request is sent. A MODIFY_SUCCESS reply
					// later shows a toast and reloads the order.
					priceModifyPopwin.dismiss();
					
				}
				
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				priceModifyPopwin.dismiss();
			}
		});
		// The popup is created after its listeners are attached. Those listeners read
		// priceModifyPopwin only when clicked, and by then this line has run.
		priceModifyPopwin = new MyPopWindow(this, view, bg, functionView, MyPopWindow.PLACE_CENTER);
		priceModifyPopwin.setFocusable(true);
		priceModifyPopwin.showPopupWindow();
		
	}
	private double retainDoulbe(double price){
		price *= 100;
		Log.e(TAG, "price*100="+price);
		double temp=Math.round(price);
		Log.e(TAG, "Math.round(price)="+temp);
		price = temp/100.0;
		Log.e(TAG, "price/100="+price);
		return price;
	}
	
}
