/*
 * Binds a buyer's order list to rows. For each row, the processing-state and preorder-status codes
 * choose which operation button, integer tag, status label and sum line appear. A tap on the
 * button is dispatched on that tag. Payment goes through PayUtil. Cancel and receipt confirmation
 * go through a popup and then the shared order helper, whose results come back through the
 * adapter's Handler and call OnRefresh. Row outcomes the server has not yet reflected are kept as
 * list positions in paidIndex and notified, which getView reads on every redraw. The context must
 * be an Activity (a BaseActivity for payment), and setOnRefreshListener must be called before any
 * path that refreshes.
 */
package com.minedor.susugo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.BaseActivity;
import com.minedor.susugo.activity.GrabActivity;
import com.minedor.susugo.activity.OrderDetailActivity;
import com.minedor.susugo.activity.ProductActivity;
import com.minedor.susugo.activity.RatingActivity;
import com.minedor.susugo.activityhelper.OrderDetailActivity_helper;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Order;
import com.minedor.susugo.model.Product;
import com.minedor.susugo.utils.ImageUtil;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.view.MyPopWindow;
import com.minedor.susugo.view.NetworkImageView;
import com.alipay.sdk.pay.PayUtil;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends BaseAdapter {
	protected static final String TAG = "OrderAdapter";
	
	/**
	 * Held by reference, not copied, so addData also grows the caller's list and positions index
	 * straight into it.
	 */
	private List<Order> mData = null;
	/**
	 * Positions whose PayUtil payment succeeded in this adapter; getView shows these rows as paid
	 * with a disabled button while they are in the awaiting-payment or balance-payment state.
	 */
	private List<Integer> paidIndex = null;
	/**
	 * Positions for which a delivery reminder was sent; getView disables the button for these rows
	 * in the awaiting-delivery state.
	 */
	List<Integer> notified = new ArrayList<Integer>();
	private Context mContext = null;
	OrderDetailActivity_helper helper = null;
	private MyPopWindow popWindow;
	OnRefresh onRefresh = null;
	/**
	 * Values stored on the operation button with setTag and read back in its click switch; each is
	 * distinct, so a tag selects exactly one case.
	 */
	final int CANCEL_BOOK = 1000, ORDER_GRAB = 1001, BUYT = 1002,BUY_PART = 1003, BUY_SURPLUS=1004, REMIND_DELIVERY=1005, RECEIVE=1006, RATING=1007;
	public OrderAdapter(Context context, List<Order> data) {
		mData = data;
		mContext = context;
		helper = OrderDetailActivity_helper.getInstance();
		// The helper is shared with the order detail; the adapter points it at its handler only
		// when it sends a request, so a list loading behind a detail does not take its results.
		paidIndex = new ArrayList<Integer>();
		
	}
	
	/**
	 * Items are appended after the existing ones, so positions already stored in paidIndex and
	 * notified still point at the same orders.
	 */
	public void addData(List<Order> data){
		this.mData.addAll(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	/**
	 * Returns the position rather than the Order, so callers must index the data list themselves
	 * to get an order.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Inflates and caches the child views only for a new row; recycled rows reuse the holder
		// stored in the tag.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.list_item_order_buyer, null);
			viewHolder = new ViewHolder();
			viewHolder.txtCount = (TextView) convertView.findViewById(R.id.txtCount);
			viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtNickName);
			viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
			viewHolder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
			viewHolder.txtType = (TextView) convertView.findViewById(R.id.txtType);
			viewHolder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
			viewHolder.txtCanGrab = (TextView) convertView.findViewById(R.id.txtCanGrab);
			viewHolder.layoutTxtSum = (RelativeLayout) convertView.findViewById(R.id.layoutTxtSum);
			viewHolder.layoutOperationBtn = (RelativeLayout) convertView.findViewById(R.id.layoutOperationBtn);
			viewHolder.txtSum = (TextView) convertView.findViewById(R.id.txtSum);
			viewHolder.imgProduct = (NetworkImageView) convertView.findViewById(R.id.imgProduct);
			viewHolder.btnOperation = (Button) convertView.findViewById(R.id.btnOperation);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The button looks active and is clickable only when the preorder id is neither null nor
		// empty; otherwise it gets the grey background.
		if(mData.get(position).getPreorderid()!=null&&!mData.get(position).getPreorderid().equals("")){
			viewHolder.btnOperation.setBackgroundResource(R.drawable.btn_contact_seller_bg);
			viewHolder.btnOperation.setClickable(true);
		}else{
			viewHolder.btnOperation.setBackgroundResource(R.drawable.btn_contact_seller_grey_bg);
			viewHolder.btnOperation.setClickable(false);
		}
		final String orderState = mData.get(position).getProcessingstate();
		String paymentMode = mData.get(position).getPaymentway();
		String preorderstatus = mData.get(position).getPreorderstatus();
		final String sum = mContext.getString(R.string.sum_price);
		if(preorderstatus.equals("00801")){
			viewHolder.txtType.setBackgroundResource(R.drawable.txt_state_book);
			viewHolder.txtType.setText(R.string.product_state_book);
		}else if(preorderstatus.equals("00802")||preorderstatus.equals("00803")){
			viewHolder.txtType.setBackgroundResource(R.drawable.txt_state_grab);
			viewHolder.txtType.setText(R.string.product_state_grab);
		}
		// A recycled view may carry a button disabled for an earlier row, so rows without a sent
		// reminder are re-enabled here; paid rows are disabled again further down.
		if(!notified.contains(position)){
			viewHolder.btnOperation.setEnabled(true);
			viewHolder.btnOperation.setTextColor(mContext.getResources().getColor(R.color.main_color));
		}
		final Order order = mData.get(position);
		// Visibilities are reset before the state branches, so each branch only has to show what
		// its state needs.
		viewHolder.layoutOperationBtn.setVisibility(View.VISIBLE);//普通显示
        //按钮，标签，状态设置
        viewHolder.txtCanGrab.setVisibility(View.GONE);
        viewHolder.txtStatus.setVisibility(View.GONE);
		// In state 00901 the button depends on the preorder status: 00801 offers cancel, 00802
		// offers ordering plus the can-grab label, and any other status hides the button; no sum
		// is shown.
		if(orderState.equals("00901")){
			if(preorderstatus.equals("00801")){
				viewHolder.btnOperation.setText(R.string.cancel_book);
				viewHolder.btnOperation.setTag(CANCEL_BOOK);
			}else if (preorderstatus.equals("00802")){
				viewHolder.btnOperation.setText(R.string.order_grab);
				viewHolder.btnOperation.setTag(ORDER_GRAB);
				viewHolder.txtCanGrab.setVisibility(View.VISIBLE);
				viewHolder.txtCanGrab.setText(R.string.can_grab);
			}else{
				viewHolder.layoutOperationBtn.setVisibility(View.GONE);
			}
			viewHolder.layoutTxtSum.setVisibility(View.GONE);
		}else if(orderState.equals("00902")){//待付款
			// The sum uses quantity times price for mode 01201 and quantity times deposit for
			// 01202; for quantity 2, price 30 and deposit 10 these give 60 and 20, formatted
			// through the sum_price string.
			if(paymentMode.equals("01201")){
				viewHolder.btnOperation.setText(R.string.buyt);
				viewHolder.btnOperation.setTag(BUYT);
				viewHolder.txtSum.setText(mContext.getString(R.string.order_buyer_buyt)+String.format(sum, mData.get(position).getPredetailqty()*mData.get(position).getPredetailprice()));
			}else if (paymentMode.equals("01202")){
				viewHolder.btnOperation.setText(R.string.buy_part);
				viewHolder.btnOperation.setTag(BUY_PART);
				viewHolder.txtSum.setText(mContext.getString(R.string.order_buyer_buy_part)+String.format(sum, mData.get(position).getPredetailqty()*mData.get(position).getPreorderdeposit()));
			}else{
				viewHolder.layoutOperationBtn.setVisibility(View.GONE);
			}
			// A payment that succeeded locally overrides the pay label and disables the button
			// until the data reloads.
			if(paidIndex.contains(position)){
				viewHolder.btnOperation.setText(R.string.paid);
				viewHolder.btnOperation.setEnabled(false);
				viewHolder.btnOperation.setTextColor(mContext.getResources().getColor(R.color.light_black));
			}
			viewHolder.layoutTxtSum.setVisibility(View.VISIBLE);
		}else if(orderState.equals("00904")){//补尾款
			viewHolder.btnOperation.setText(R.string.buy_surplus);
			viewHolder.btnOperation.setTag(BUY_SURPLUS);
			viewHolder.layoutTxtSum.setVisibility(View.VISIBLE);
			if (paidIndex.contains(position)){
				viewHolder.btnOperation.setText(R.string.paid);
				viewHolder.btnOperation.setEnabled(false);
				viewHolder.btnOperation.setTextColor(mContext.getResources().getColor(R.color.light_black));
			}
			// Balance due is quantity times (price minus deposit); for quantity 3, price 20 and
			// deposit 5 that is 3 × 15 = 45.
			viewHolder.txtSum.setText(mContext.getString(R.string.pay_surplus)+String.format(sum, mData.get(position).getPredetailqty()*(mData.get(position).getPredetailprice()-mData.get(position).getPreorderdeposit())));
		}else if(orderState.equals("00903")){//待发货
			viewHolder.btnOperation.setText(R.string.remind_delivery);
			viewHolder.btnOperation.setTag(REMIND_DELIVERY);
			viewHolder.layoutTxtSum.setVisibility(View.VISIBLE);
			viewHolder.txtSum.setText(mContext.getString(R.string.pay_total)+String.format(sum, mData.get(position).getPredetailqty()*mData.get(position).getPredetailprice()));
			// After a reminder the button stays disabled for this position, so the same reminder
			// is not sent again from this list.
			if(notified.contains(position)){
				viewHolder.btnOperation.setEnabled(false);
				viewHolder.btnOperation.setTextColor(mContext.getResources().getColor(R.color.light_black));
			}
		}else if(orderState.equals("00905")){
			//已配送
			viewHolder.btnOperation.setText(R.string.receive);//确认收货
			viewHolder.btnOperation.setTag(RECEIVE);
			viewHolder.layoutTxtSum.setVisibility(View.VISIBLE);
			viewHolder.txtStatus.setVisibility(View.VISIBLE);
			viewHolder.txtStatus.setText(R.string.already_deliver);
			viewHolder.txtSum.setText(mContext.getString(R.string.pay_total)+String.format(sum, mData.get(position).getPredetailqty()*mData.get(position).getPredetailprice()));
		}else if (orderState.equals("00907")){
			//已完成
			if(order.getIsevaluation().equals("00202")){//没有评价
				//去评价
				viewHolder.btnOperation.setText(R.string.rating);//去评价  ——>已收货（没有评价）
				viewHolder.btnOperation.setTag(RATING);
				viewHolder.txtStatus.setVisibility(View.VISIBLE);
				viewHolder.txtStatus.setText(R.string.already_received);
			}else if (order.getIsevaluation().equals("00201")){//已评价
				viewHolder.txtStatus.setVisibility(View.VISIBLE);//交易完成
				viewHolder.txtStatus.setText(R.string.deal_complete);
				viewHolder.layoutOperationBtn.setVisibility(View.GONE);
			}
			viewHolder.layoutTxtSum.setVisibility(View.VISIBLE);
			viewHolder.txtSum.setText(mContext.getString(R.string.pay_total)+String.format(sum, mData.get(position).getPredetailqty()*mData.get(position).getPredetailprice()));
		}else if(orderState.equals("00908")){//已取消
			//没有按钮
			//实付款
			viewHolder.layoutOperationBtn.setVisibility(View.GONE);
			viewHolder.layoutTxtSum.setVisibility(View.VISIBLE);
			viewHolder.txtStatus.setVisibility(View.VISIBLE);
			viewHolder.txtStatus.setText(R.string.already_cancel);
			viewHolder.txtSum.setText(mContext.getString(R.string.original_pay)+String.format(sum, mData.get(position).getPredetailqty()*mData.get(position).getPredetailprice()));
		}
		// A new listener is set on every bind, so it captures this row's order and position rather
		// than those of the row the view was recycled from.
		viewHolder.btnOperation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag comes from the state branch above; the switch then picks the action for
				// that state.
				int tag = (Integer) v.getTag();
				switch (tag){
					case CANCEL_BOOK://取消定金
						Log.e(TAG,  "order.getPredetailid()=" + order.getPredetailid());
						// An empty or blank detail id means there is nothing to cancel yet, so the
						// user is told to wait and the list is reloaded instead of opening the
						// confirmation.
						if(order.getPredetailid()==null||order.getPredetailid().trim().equals("")){
							Toast.makeText(mContext, R.string.please_wait_half_minute, Toast.LENGTH_SHORT).show();
							onRefresh.refresh();
						}else{
							showPopWindow(order.getPredetailid());
						}
						break;
					case ORDER_GRAB://去下单
						Intent intent = new Intent(mContext, GrabActivity.class);
						// Order is assignable to Product, so the whole order is passed to
						// GrabActivity as the product extra.
						Product product = order;
						intent.putExtra("product", product);
						mContext.startActivity(intent);
						break;
					case BUYT://全款购买
						// Full payment, deposit and balance all use the same pay call; PayUtil
						// receives the whole order.
						pay(order, position);
						break;
					case BUY_PART://定金
						pay(order, position);
						break;
					case BUY_SURPLUS://去付尾款
						pay(order, position);
						break;
					case REMIND_DELIVERY://提醒卖家配送
						// Points the shared helper at this adapter's handler before sending, so
						// its result messages reach this list.
						helper.setHandler(mContext, handler);
						helper.sendRemind(AppData.currUser.userid, order.getPreordersperson(), order.getUsernickname(), order.getSellersnickname(), order.getPredetailid(), "02204", "01401");
						// The position is recorded and the list redrawn at once, so the button
						// greys out without waiting for the server.
						notified.add(position);
						notifyDataSetChanged();
						break;
					case RECEIVE://确定收货
						// Passes the current user id and the order's detail id to the confirmation
						// popup, which sends the receipt confirmation.
						showConfirmPopWin(AppData.currUser.userid, order.getPredetailid());
						break;
					case RATING://去评价
						// RatingActivity receives the detail id, the preorder person and the
						// buyer's user id as extras.
						Intent intentRating = new Intent(mContext, RatingActivity.class);
						//传输的是predetailsid
						intentRating.putExtra("id", order.getPredetailid());
						intentRating.putExtra("userid", order.getPreordersperson());
						intentRating.putExtra("buyersid", order.getUsersid());
						mContext.startActivity(intentRating);
						break;
					default:
						break;
				}
			}

		});
		viewHolder.txtTitle.setText(mData.get(position).getCommoditytitle());
		viewHolder.txtPrice.setText("￥"+mData.get(position).getPredetailprice());
		viewHolder.txtName.setText(mData.get(position).getSellersnickname());

		viewHolder.txtCount.setText("x" +mData.get(position).getPredetailqty());
		ImageUtil.setImageAlphaAnimation(viewHolder.imgProduct);
		// The image is loaded from the preorder image position through the shared image loader,
		// after the alpha animation is attached.
		viewHolder.imgProduct.setImageUrl(""+mData.get(position).getPreimgposition(), NetworkUtil.getImageLoader());
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 订单状态待购买的点击列表项会进入团购详情
				if(orderState.equals("00901")){
					Intent intent = new Intent(mContext, ProductActivity.class);
					intent.putExtra("id", mData.get(position).getPreorderid());
					mContext.startActivity(intent);
				} else {
					Intent intent = new Intent(mContext, OrderDetailActivity.class);
					intent.putExtra("id", mData.get(position).getPredetailid());
					intent.putExtra("userRole", "buyer");
					mContext.startActivity(intent);
				}

			}
		});
		return convertView;
	}

	/**
	 * The context is cast to BaseActivity, so this needs a BaseActivity host. Only success changes
	 * state: the position joins paidIndex and the redraw shows the row as paid. The waiting,
	 * failed and result callbacks do nothing, so after a failure the button stays enabled.
	 */
	public void pay(Order order, final int position){
		PayUtil.pay((BaseActivity)mContext, new PayUtil.OnPayCallback() {

			@Override
			public void onPayWaiting(String orderId) {
			}
			@Override
			public void onPaySucceed(String orderId) {
				paidIndex.add(position);
				notifyDataSetChanged();
			}
			@Override
			public void onPayFailed(String orderId) {
			}
			@Override
			public void onGetPayResult(String tmnOrderId) {
			}
		}, order);
	}



	public class ViewHolder {
		NetworkImageView imgHead,imgProduct;
		RelativeLayout layoutTxtSum, layoutOperationBtn;
		TextView txtTitle,txtPrice,txtName,txtCount , txtType, txtSum,txtStatus,txtCanGrab;
		Button btnOperation;//操作按钮
	}

	/**
	 * Builds a centred confirmation popup and keeps it in popWindow, replacing any earlier one.
	 * Confirming routes the helper to this handler, sends the cancel request and closes the popup;
	 * a success message later triggers a refresh.
	 */
	public void showPopWindow(final String predetailid) {
		View view = View.inflate(mContext, R.layout.view_popwindow_cancel_or_not,
				null);
		View bg = view.findViewById(R.id.bg);
		View functionView = view.findViewById(R.id.functionView);
		popWindow = new MyPopWindow((Activity) mContext, view, bg,
				functionView, MyPopWindow.PLACE_CENTER);
		Button txtOk = (Button) view.findViewById(R.id.txtOk);
		Button txtCancel = (Button) view.findViewById(R.id.txtCancel);
		TextView txt=(TextView) view.findViewById(R.id.txt);
		txt.setText(mContext.getResources().getString(R.string.cancel_order_or_not));
		txtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					popWindow.dismiss();
			}
		});
		txtOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					helper.setHandler(mContext, handler);
					helper.cancleOrder(predetailid);
					popWindow.dismiss();
			}
		});
		popWindow.showPopupWindow();
	}


	/**
	 * Same popup layout, used to confirm receipt. The list is refreshed right after the request is
	 * sent and again when RECEIPT_SUCCESS arrives, so a successful confirmation reloads it twice.
	 */
	public void showConfirmPopWin(final String id, final String predetailid){
		View view = View.inflate(mContext, R.layout.view_popwindow_cancel_or_not, null);
		View bg = view.findViewById(R.id.bg);
		View functionView = view.findViewById(R.id.functionView);
		popWindow = new MyPopWindow((Activity) mContext, view, bg, functionView, MyPopWindow.PLACE_CENTER);
		Button txtOk = (Button) view.findViewById(R.id.txtOk);
		Button txtCancel = (Button) view.findViewById(R.id.txtCancel);
		TextView txt=(TextView) view.findViewById(R.id.txt);
		txt.setText(mContext.getResources().getString(R.string.cancel_recieve_or_not));
		txtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWindow.dismiss();
			}
		});
		
		txtOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			helper.setHandler(mContext, handler);
			helper.notarizeReceipt(id, predetailid);
			onRefresh.refresh();
			popWindow.dismiss();
			}
		});
		popWindow.showPopupWindow();
	}

	// result codes sent back by the order helper
	Handler handler = new Handler(){
		// Only the cancel-success and receipt-success codes in arg1 are acted on, each by
		// refreshing the list; other messages just pass to the base Handler. The no-argument
		// Handler binds to the looper of the thread that builds the adapter.
		public void handleMessage(Message msg) {
			if (msg.arg1 == OrderDetailActivity_helper.CANCEL_ORDER_SUCCESS) {
				Log.e("CANCEL_ORDER_SUCCESS","CANCEL_ORDER_SUCCESS");
				onRefresh.refresh();
			}else if(msg.arg1 == OrderDetailActivity_helper.RECEIPT_SUCCESS){
				Log.e("RECEIPT_SUCCESS","RECEIPT_SUCCESS");
				onRefresh.refresh();
			}
			super.handleMessage(msg);
		};		
	};
	
	/**
	 * Must be set before any cancel, receipt or blank-detail-id path runs, since those call
	 * refresh directly.
	 */
	public void setOnRefreshListener(OnRefresh onRefresh) {
		this.onRefresh = onRefresh;
	}
	
	/**
	 * Called by the adapter when the order list should be reloaded from its source.
	 */
	public interface OnRefresh{
		public void refresh();
	}
	
	public List<Order> orderFilter(List<Order> orders){
		List<Order> proceedingOrders = new ArrayList<Order>();
		for (int i = 0; i < orders.size(); i++) {
			
		}
		return null;
	}
}
