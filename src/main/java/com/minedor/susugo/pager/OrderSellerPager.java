/*
 * Shows a seller's orders in a list with pull-to-refresh and load-more, either all orders or only
 * those in the one processing state passed to the constructor. initView builds the list and
 * registers this pager as its listener. onLoadData, onRefresh and onLoadMore all go through
 * requestOrder, which builds the URL and hands it to requestAllOrder. The asynchronous callback
 * parses the reply with Gson, flattens each group's order details into row maps, and then either
 * installs a new adapter or appends rows to the current one. indexPage and isRefresh are changed
 * both by the request methods and by that callback.
 */
package com.minedor.susugo.pager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.BaseActivity;
import com.minedor.susugo.activity.DeliverActivity;
import com.minedor.susugo.activity.OrderDetailActivity;
import com.minedor.susugo.activity.OrderStatisticsActivity;
import com.minedor.susugo.activity.ProductActivity;
import com.minedor.susugo.activity.PublishProductActivity;
import com.minedor.susugo.activityhelper.OrderDetailActivity_helper;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Order;
import com.minedor.susugo.utils.ImageUtil;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.view.NetworkImageView;
import com.minedor.susugo.view.XListView;
import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSellerPager extends BasePager implements XListView.IXListViewListener {

	private static final String TAG = "OrderSellerPager";

	/**
	 * Shared by every pager instance and by the static StateOrderAdapter. Each constructor call
	 * hands it the newest pager's context, so it holds the context of the most recently built
	 * pager.
	 */
	static OrderDetailActivity_helper helper = null;

	static int ORDER = 10;

	XListView listProduct = null;
	LinearLayout topLayout = null;
	/**
	 * The empty string selects the all-orders request and AllOrderAdapter. Any other value is sent
	 * as processingstate and selects StateOrderAdapter. It must not be null, since it is compared
	 * with equals.
	 */
	String state = null;

	AllOrderAdapter allOrderAdapter = null;
	StateOrderAdapter stateOrderAdapter = null;
	/**
	 * One-based page to request. onLoadMore advances it, and the callback steps it back when a
	 * request fails or an appended page is empty.
	 */
	int indexPage = 1;
	/**
	 * Set by refresh and cleared only when a successful reply is applied. If a refresh fails, the
	 * next successful reply of either kind still replaces the adapter instead of appending to it.
	 */
	boolean isRefresh = false;

	boolean pageIsLoaded = false;

	public OrderSellerPager(Context context, String state) {
		super(context);
		this.state = state;
		helper = OrderDetailActivity_helper.getInstance();
		helper.setContext(context);
	}

	@Override
	public void initView() {
		View view = View.inflate(mContext, R.layout.page_order_seller, null);

		listProduct = (XListView) view.findViewById(R.id.listProduct);
		// Both pull gestures report back to this pager through onRefresh and onLoadMore.
		listProduct.setPullRefreshEnable(true);
		listProduct.setPullLoadEnable(true);
		listProduct.setXListViewListener(this);
		listProduct.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		mRootView = view;
	}

	@Override
	public void onLoadData() {
		// Uses the current indexPage, which is 1 on the first load. The first successful reply
		// installs a fresh adapter because none exists yet.
		requestOrder(indexPage);
	}

	public void refresh() {
		// Both fields are set before requestOrder so that the callback sees page 1 and replaces
		// the adapter. This drops the earlier pages' rows and the old adapter's sent-reminder
		// positions.
		isRefresh = true;
		indexPage = 1;
		requestOrder(indexPage);
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onLoadMore() {
		// Advanced before the request; the callback steps it back if the page comes back empty or
		// the request fails.
		indexPage++;

		requestOrder(indexPage);
	}

	/**
	 * Both branches send userid, curPage and the session id; the filtered branch also sends
	 * processingstate and uses the state endpoint. If building the parameters throws
	 * JSONException, it is only printed and no request is sent, so nothing stops the list's
	 * refresh or load-more indicators.
	 */
	private void requestOrder(int indexPage) {
		JSONObject json = new JSONObject();
		String url;
		try {
			if (state.equals("")) {
				 //全部订单
				json.put("userid", AppData.currUser.userid);
				json.put("curPage", indexPage);
				json.put("userSessionID", AppData.userSessionId);
				url = URLUtil
						.createURL(AppData.SELLER_ORDER_ALL, json);
				requestAllOrder(url);
			} else {
				//带筛选条件的订单
				json.put("userid", AppData.currUser.userid);
				json.put("processingstate", state);
				json.put("curPage", indexPage);
				json.put("userSessionID", AppData.userSessionId);
				url = URLUtil.createURL(
						AppData.SELLER_ORDER_STATE, json);
				requestAllOrder(url);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	public void requestAllOrder(String url) {
		// The callback runs on success and failure alike, and first closes the progress bar. That
		// cast requires mContext to be a BaseActivity.
		NetworkUtil.loadDataWithError(Request.Method.POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				((BaseActivity) mContext).closeProgressBar();
				if (!isSuccess) {
					Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
					// A failed load-more asks for the same page again next time.
					if (indexPage > 1) {
						indexPage--;
					}
					listProduct.stopRefresh();
					listProduct.stopLoadMore();
					return;
				}
				try {
					try {
						// The reply is read twice: once as a JSONObject to check flag, then by
						// Gson into OrderSeller_AllBean. Only flag 0 updates the list. For any
						// other flag, a malformed body (JSONException, printed) or a Gson mismatch
						// (JsonSyntaxException, ignored), the adapter and indexPage are left as
						// they were.
						JSONObject jsonObject = new JSONObject(Result);
						int flag = jsonObject.getInt("flag");
						if (isSuccess && flag == 0) {
							Type listType = new TypeToken<OrderSeller_AllBean>() {
							}.getType();
							Gson gson = new Gson();

							OrderSeller_AllBean models = gson.fromJson(Result, listType);
							// Each detail becomes a row map holding the Order, its group's
							// preorderlocation, and isShowDate, which is true only for the group's
							// first detail. Groups of 2 and 1 details give three rows flagged
							// true, false, true, so the location header appears once per group.
							List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < models.list.size(); i++) {
								List<Order> predetaillist = models.list.get(i).predetaillist;
								for (int j = 0; j < predetaillist.size(); j++) {
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("order", predetaillist.get(j));
									map.put("location", models.list.get(i).preorderlocation);
									if (j == 0) {
										map.put("isShowDate", true);
									} else {
										map.put("isShowDate", false);
									}
									data.add(map);
								}
							}

							// A new adapter is built when none exists or a refresh is pending;
							// otherwise the rows are appended. An empty first page still installs
							// an empty adapter. An empty appended page steps indexPage back, so
							// the next load-more asks for that page again.
							if (state.equals("")) {
								if (allOrderAdapter == null || isRefresh) {
									allOrderAdapter = new AllOrderAdapter(mContext, data);
									listProduct.setAdapter(allOrderAdapter);
									isRefresh = false;
								} else {
									// data.size() is checked before AllOrderAdapter's filter runs.
									// A page whose rows are all filtered out therefore counts as
									// non-empty, and indexPage stays advanced.
									if (data.size() > 0) {
										allOrderAdapter.addData(data);
									} else {
										indexPage--;
									}
								}
							} else {
								if (stateOrderAdapter == null || isRefresh) {
									stateOrderAdapter = new StateOrderAdapter(mContext, data);
									listProduct.setAdapter(stateOrderAdapter);
									isRefresh = false;
								} else {
									if (data.size() > 0) {
										stateOrderAdapter.addData(data);
									} else {
										indexPage--;
									}
								}
							}
							// A failed request stops them above; a reply with a non-zero flag never
							// reaches this callback.
							listProduct.stopRefresh();
							listProduct.stopLoadMore();

						}
					} catch (JsonSyntaxException e) {
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Row adapter for the all-orders list. Its rows are the maps built in requestAllOrder, and
	 * filter is applied both on construction and on every append.
	 */
	public static class AllOrderAdapter extends BaseAdapter {
		List<Map<String, Object>> mData = null;
		Context mContext = null;

		public AllOrderAdapter(Context context, List<Map<String, Object>> data) {
			mData = filter(data);
			mContext = context;
		}

		// Drops orders whose status is 00805
		private List<Map<String, Object>> filter(List<Map<String, Object>> data) {
			List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
			// Builds a new list in the input's order. getPreorderstatus must not be null for any
			// row, since equals is called on it.
			for (int i = 0; i < data.size(); i++) {
				if (!((Order) data.get(i).get("order")).getPreorderstatus().equals("00805")) {
					mData.add(data.get(i));
				}
			}

			return mData;
		}

		public void addData(List<Map<String, Object>> data) {
			mData.addAll(filter(data));
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row map; row data has to be read from mData.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			AllOrderAdapter.ViewHolder viewHolder;

			// Standard holder pattern: the child views are looked up once per inflated row and
			// found again through the row's tag on later calls.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.list_item_order_seller_all, null);
				viewHolder = new ViewHolder();
				convertView.setTag(viewHolder);

				viewHolder.imgProduct = (NetworkImageView) convertView.findViewById(R.id.imgProduct);

				viewHolder.txtDuration = (TextView) convertView.findViewById(R.id.tv_duration);
				viewHolder.txtStartDate = (TextView) convertView.findViewById(R.id.tv_date);

				viewHolder.txtTravelType = (TextView) convertView.findViewById(R.id.tv_travelType);
				viewHolder.txtLocation = (TextView) convertView.findViewById(R.id.tv_location);
				viewHolder.txtType = (TextView) convertView.findViewById(R.id.txtType);
				viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
				viewHolder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
				viewHolder.txtSeeDetail = (TextView) convertView.findViewById(R.id.txtSeeDetail);
				viewHolder.txtCount = (TextView) convertView.findViewById(R.id.txtCount);
				viewHolder.btnOperation = (Button) convertView.findViewById(R.id.btnOperation);
				viewHolder.topLayout = (LinearLayout) convertView.findViewById(R.id.topLayout);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Order order = (Order) mData.get(position).get("order");
			viewHolder.txtLocation.setText((String) mData.get(position).get("location"));
			// The row map supplies order, location and isShowDate. isShowDate must be a non-null
			// Boolean, because the cast unboxes it.
			boolean isShowDate = (Boolean) mData.get(position).get("isShowDate");
			if (isShowDate) {
				viewHolder.topLayout.setVisibility(View.VISIBLE);
			} else {
				viewHolder.topLayout.setVisibility(View.GONE);
			}
			// For 00801 the pre-unit price and commodity quantity are shown, and the operation
			// button leads to PublishProductActivity. For 00802 the buying unit price and quantity
			// are shown, and the button is hidden in favour of the see-detail text. Rows with
			// 00805 never reach this point, because filter removed them.
			if (order.getPreorderstatus().equals("00801")) {
				// 预
				viewHolder.txtType.setBackgroundResource(R.drawable.txt_state_book);
				viewHolder.txtType.setText(R.string.product_state_book);
				viewHolder.txtPrice.setText("￥" + order.getPreunitprice());
				viewHolder.btnOperation.setVisibility(View.VISIBLE);
				// The listener captures this call's order and is replaced on every bind, so a
				// recycled button acts on the row it currently shows. It passes preorderstatus
				// 00802 and from 2 with the preorder id and way.
				viewHolder.btnOperation.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						Intent intent = new Intent(mContext, PublishProductActivity.class);
						intent.putExtra("preorderid", order.getPreorderid());
						intent.putExtra("preorderstatus", "00802");
						intent.putExtra("from", 2);
						intent.putExtra("preorderway", order.getPreorderway());
						mContext.startActivity(intent);

					}
				});
				viewHolder.txtSeeDetail.setVisibility(View.GONE);
				String count = mContext.getString(R.string.book_count2);
				viewHolder.txtCount.setText(String.format(count, order.getCommodityhqty()));
			} else if (order.getPreorderstatus().equals("00802")) {
				// 抢
				viewHolder.txtType.setBackgroundResource(R.drawable.txt_state_grab);
				viewHolder.txtType.setText(R.string.product_state_grab);
				viewHolder.txtPrice.setText("￥" + order.getBuyingunitprice());
				viewHolder.btnOperation.setVisibility(View.GONE);
				viewHolder.txtSeeDetail.setVisibility(View.VISIBLE);
				String count = mContext.getString(R.string.grab_count2);
				viewHolder.txtCount.setText(String.format(count, order.getBuyinghqty()));

			}
			// The server dates are parsed with the first pattern and displayed with the second.
			// Only preorderway 01801 shows the start date and duration. Every other value,
			// including null or empty, shows travel_type22 and hides both views.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.S");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy.MM.dd");
			if (order.getPreorderway() == null || order.getPreorderway().equals("")) {
				viewHolder.txtTravelType.setText(mContext.getString(R.string.travel_type22));
				viewHolder.txtStartDate.setVisibility(View.GONE);
				viewHolder.txtDuration.setVisibility(View.GONE);
			} else {
				if (order.getPreorderway().equals("01801")) {
					try {
						Date startDate = sdf.parse(order.getPreorderstartdate());
						Date endDate = sdf.parse(order.getPreorderenddate());
						// Counts whole days including both ends: an end exactly two days after the
						// start gives 172800000 / 86400000 = 2, plus 1 = 3. Integer division drops
						// any part of a day.
						long duration = ((endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24)) + 1;
						Log.e("OrderSellerPager", "startDate=" + sdf2.format(startDate));
						Log.e("OrderSellerPager", "txtDuration=" + duration + mContext.getString(R.string.last));
						viewHolder.txtStartDate.setText(sdf2.format(startDate));
						viewHolder.txtDuration.setText(duration + mContext.getString(R.string.last));
						viewHolder.txtStartDate.setVisibility(View.VISIBLE);
						viewHolder.txtDuration.setVisibility(View.VISIBLE);
						viewHolder.txtTravelType.setText(mContext.getString(R.string.travel_type11));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else {
					viewHolder.txtTravelType.setText(mContext.getString(R.string.travel_type22));
					viewHolder.txtStartDate.setVisibility(View.GONE);
					viewHolder.txtDuration.setVisibility(View.GONE);
				}

			}
			viewHolder.imgProduct.setDefaultImageResId(R.drawable.a20141222163104);
			// Appending an empty string turns the image position into a String for the loader. The
			// default image is shown until the network image arrives.
			viewHolder.imgProduct.setImageUrl(order.getPreimgposition() + "", NetworkUtil.getImageLoader());
			viewHolder.txtTitle.setText(order.getCommoditytitle());

			// Tapping the row opens OrderStatisticsActivity with the preorder id, and the order's
			// status as product_type.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					Intent intent = new Intent();
					intent.setClass(mContext, OrderStatisticsActivity.class);
					intent.putExtra("id", order.getPreorderid());
					intent.putExtra("product_type", order.getPreorderstatus());
					mContext.startActivity(intent);

				}
			});

			return convertView;
		}

		class ViewHolder {

			LinearLayout topLayout;

			TextView txtLocation;
			TextView txtType;
			TextView txtDate;
			TextView txtDuration;
			TextView txtStartDate;
			TextView txtTravelType;
			TextView txtCount;
			TextView txtTitle;
			TextView txtPrice;
			TextView txtSeeDetail;
			Button btnOperation;
			NetworkImageView imgProduct = null;
			String id;

		}

	}

	/**
	 * Row adapter for filtered lists. It takes either row maps, as requestAllOrder supplies, or a
	 * plain Order list through the second constructor. A null mData selects the Order list in
	 * getCount and getView.
	 */
	public static class StateOrderAdapter extends BaseAdapter {
		/**
		 * Action codes stored as the operation button's plain tag and switched on in its click
		 * listener. This adapter's getView only ever assigns BUYT, BUY_PART, BUY_SURPLUS and
		 * REMIND_DELIVERY.
		 */
		final int CANCEL_BOOK = 1000;
		final int ORDER_GRAB = 1001;
		final int BUYT = 1002;
		final int BUY_PART = 1003;
		final int BUY_SURPLUS = 1004;
		final int REMIND_DELIVERY = 1005;
		final int RECEIVE = 1006;
		final int RATING = 1007;

		List<Map<String, Object>> mData = null;
		Context mContext = null;
		List<Order> orders = null;
		/**
		 * Row positions whose reminder has been sent; their buttons are shown disabled in
		 * light_black. The positions last as long as the adapter, so a refresh, which builds a new
		 * adapter, clears them.
		 */
		List<Integer> notified = null;

		/**
		 * Holds the order of the row bound most recently. The click handlers read their order from
		 * view tags instead, so each acts on its own row rather than on this field.
		 */
		Order order = null;

		public StateOrderAdapter(Context context, List<Map<String, Object>> data) {
			mData = data;
			mContext = context;
			notified = new ArrayList<Integer>();
		}

		public StateOrderAdapter(List<Order> orders, Context context) {
			this.orders = orders;
			mContext = context;
			notified = new ArrayList<Integer>();
		}

		/**
		 * addData works only on an adapter built from row maps, and addData2 only on one built
		 * from an Order list, since the other list is null.
		 */
		public void addData(List<Map<String, Object>> data) {
			mData.addAll(data);
			notifyDataSetChanged();
		}

		public void addData2(List<Order> data) {
			orders.addAll(data);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData == null ? orders.size() : mData.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.list_item_order_seller_state, null);
				viewHolder = new ViewHolder();
				convertView.setTag(viewHolder);
				
				viewHolder.txtNickName = (TextView) convertView.findViewById(R.id.txtNickName);
				viewHolder.txtStatus = (TextView) convertView.findViewById(R.id.txtStatus);
				viewHolder.layoutOperationBtn = (RelativeLayout) convertView.findViewById(R.id.layoutOperationBtn);
				viewHolder.imgProduct = (NetworkImageView) convertView.findViewById(R.id.imgProduct);

				viewHolder.txtStartDate = (TextView) convertView.findViewById(R.id.tv_date);
				viewHolder.txtLocation = (TextView) convertView.findViewById(R.id.tv_location);
				viewHolder.txtDuration = (TextView) convertView.findViewById(R.id.tv_duration);
				viewHolder.txtTravelType = (TextView) convertView.findViewById(R.id.tv_travelType);

				viewHolder.txtType = (TextView) convertView.findViewById(R.id.txtType);
				viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
				viewHolder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
				viewHolder.txtCount = (TextView) convertView.findViewById(R.id.txtCount);
				viewHolder.btnOperation = (Button) convertView.findViewById(R.id.btnOperation);
				viewHolder.topLayout = (LinearLayout) convertView.findViewById(R.id.topLayout);
				viewHolder.txtSumPrice = (TextView) convertView.findViewById(R.id.txtSum);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Rows from an Order list have no location or header flag, so isShowDate stays false
			// and the header is hidden.
			boolean isShowDate = false;
			if (mData != null) {
				order = (Order) mData.get(position).get("order");
				viewHolder.txtLocation.setText((String) mData.get(position).get("location"));
				isShowDate = (Boolean) mData.get(position).get("isShowDate");
			} else {
				order = orders.get(position);
			}

			if (isShowDate) {
				viewHolder.topLayout.setVisibility(View.VISIBLE);
			} else {
				viewHolder.topLayout.setVisibility(View.GONE);
			}
			if (order.getPreorderstatus().equals("00801")) {
				// 预
				viewHolder.txtType.setBackgroundResource(R.drawable.txt_state_book);
				viewHolder.txtType.setText(R.string.product_state_book);
			} else if (order.getPreorderstatus().equals("00802")) {
				// 抢
				viewHolder.txtType.setBackgroundResource(R.drawable.txt_state_grab);
				viewHolder.txtType.setText(R.string.product_state_grab);
			}

			// Both are made visible first because rows are recycled and the branches below may
			// hide them.
			viewHolder.txtStatus.setVisibility(View.VISIBLE);
			String sum = mContext.getString(R.string.sum_price);
			viewHolder.layoutOperationBtn.setVisibility(View.VISIBLE);
			// Each processingstate sets the status text, the total line and the button's action
			// tag; unknown states and unknown payment ways hide the button layout. With quantity
			// 2, price 100 and deposit 30: 00902 shows 200 for 01201 or 60 for 01202, 00904 shows
			// 2 × (100 − 30) = 140, and 00903, 00905, 00907 and 00908 show 200.
			if (order.getProcessingstate().equals("00902")) {
				// 待付款 > 提醒付款
				viewHolder.txtStatus.setVisibility(View.GONE);
				if (order.getPaymentway().equals("01201")) {
					viewHolder.txtSumPrice.setText(mContext.getString(R.string.order_seller_all)
							+ String.format(sum, order.getPredetailqty() * order.getPredetailprice()));
					viewHolder.btnOperation.setText(R.string.remind_pay);
					viewHolder.btnOperation.setTag(BUYT);
				} else if (order.getPaymentway().equals("01202")) {
					viewHolder.txtSumPrice.setText(mContext.getString(R.string.order_seller_part_all)
							+ String.format(sum, order.getPreorderdeposit() * order.getPredetailqty()));
					viewHolder.btnOperation.setText(R.string.order_seller_remind_pay_part);
					viewHolder.btnOperation.setTag(BUY_PART);
				} else {
					viewHolder.layoutOperationBtn.setVisibility(View.GONE);
				}
			} else if (order.getProcessingstate().equals("00904")) {
				// 待支付余款 > 提醒付款
				viewHolder.txtStatus.setText(R.string.order_seller_pay_part);
				viewHolder.txtSumPrice.setText(mContext.getString(R.string.order_seller_surplus_all)
						+ String.format(sum,
								order.getPredetailqty() * (order.getPredetailprice() - order.getPreorderdeposit())));
				viewHolder.btnOperation.setText(R.string.order_seller_remind_pay_surplus);
				viewHolder.btnOperation.setTag(BUY_SURPLUS);
			} else if (order.getProcessingstate().equals("00903")) {
				// 已支付全款 or 已支付余款 > 发货
				if (order.getPaymentway().equals("01201")) {
					viewHolder.txtStatus.setText(R.string.order_seller_pay_all);
				} else if (order.getPaymentway().equals("01202")) {
					viewHolder.txtStatus.setText(R.string.order_seller_pay_surplus);
				}
				viewHolder.txtSumPrice.setText(mContext.getString(R.string.order_seller_pay_total)
						+ String.format(sum, order.getPredetailqty() * order.getPredetailprice()));
				viewHolder.btnOperation.setText(R.string.order_seller_deliver);
				viewHolder.btnOperation.setTag(REMIND_DELIVERY);
			} else if (order.getProcessingstate().equals("00905")) {
				// 已发货
				viewHolder.txtStatus.setText(R.string.order_seller_delivered);
				viewHolder.txtSumPrice.setText(mContext.getString(R.string.order_seller_pay_total)
						+ String.format(sum, order.getPredetailqty() * order.getPredetailprice()));
				viewHolder.layoutOperationBtn.setVisibility(View.GONE);
			} else if (order.getProcessingstate().equals("00907")) {
				// 已结束 or 已评价
				if (order.getIsevaluation().equals("00202")) {
					viewHolder.txtStatus.setText(R.string.order_seller_received);
				} else if (order.getIsevaluation().equals("00201")) {
					viewHolder.txtStatus.setText(R.string.order_seller_done);
				}
				viewHolder.txtSumPrice.setText(mContext.getString(R.string.order_seller_pay_total)
						+ String.format(sum, order.getPredetailqty() * order.getPredetailprice()));
				viewHolder.layoutOperationBtn.setVisibility(View.GONE);
			} else if (order.getProcessingstate().equals("00908")) {
				// 取消预约
				viewHolder.txtStatus.setText("订单已取消");
				viewHolder.txtSumPrice.setText(mContext.getString(R.string.order_seller_all)
						+ String.format(sum, order.getPredetailqty() * order.getPredetailprice()));
				viewHolder.layoutOperationBtn.setVisibility(View.GONE);
			} else {
				viewHolder.layoutOperationBtn.setVisibility(View.GONE);
			}

			// Keyed by position, so the disabled look follows the row index rather than the order
			// shown in that row.
			if (notified.contains(position)) {
				viewHolder.btnOperation.setEnabled(false);

				viewHolder.btnOperation.setTextColor(mContext.getResources().getColor(R.color.light_black));
			} else {
				viewHolder.btnOperation.setEnabled(true);
				viewHolder.btnOperation.setTextColor(mContext.getResources().getColor(R.color.main_color));
			}
			// The order is stored under the tag_order key so that it does not overwrite the action
			// code kept in the plain tag.
			viewHolder.btnOperation.setTag(R.id.tag_order, order);
			Log.e("=========my", "传入到 order=" + order.toString());
			viewHolder.btnOperation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Order order = (Order) view.getTag(R.id.tag_order);
					Log.e("=========my", "得到的 order=" + order.toString());
					// The plain tag must be an Integer. On this bind the button layout stays
					// visible only in the branches that set one.
					int buttonId = (Integer) view.getTag();
					switch (buttonId) {
					case CANCEL_BOOK:
						helper.cancleOrder(order.getPredetailid());
						break;
					case ORDER_GRAB:
						break;
					case BUYT:
						// 提醒全款
						helper.sendRemind(AppData.currUser.userid, order.getUsersid(), order.getSellersnickname(),
								order.getUsernickname(), order.getPredetailid(), "02202", "01402");
						// Recording the position and calling notifyDataSetChanged re-binds the row
						// with its button disabled, so the reminder cannot be pressed again from
						// that position.
						notified.add(position);
						notifyDataSetChanged();
						break;
					case BUY_PART:
						// 提醒定金
						helper.sendRemind(AppData.currUser.userid, order.getUsersid(), order.getSellersnickname(),
								order.getUsernickname(), order.getPredetailid(), "02201", "01402");
						notified.add(position);
						notifyDataSetChanged();
						break;
					case BUY_SURPLUS:
						// 提醒余款
						helper.sendRemind(AppData.currUser.userid, order.getUsersid(), order.getSellersnickname(),
								order.getUsernickname(), order.getPredetailid(), "02203", "01402");
						notified.add(position);
						notifyDataSetChanged();
						break;
					// 发货
					case REMIND_DELIVERY:
						// The Order object itself is passed as an extra, which requires Order to
						// be Serializable or Parcelable.
						Intent intent = new Intent(mContext, DeliverActivity.class);
						intent.putExtra("order", order);
						mContext.startActivity(intent);
						break;
					case RECEIVE:
						break;
					// RATING falls through to default and does nothing.
					case RATING:

					default:
						break;
					}
				}
			});
			viewHolder.txtCount.setText("x" + order.getPredetailqty());
			// The raw start date is set first. It is replaced by the formatted date when
			// preorderway is 01801, and hidden otherwise.
			viewHolder.txtStartDate.setText(order.getPreorderstartdate());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.S");
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy.MM.dd");
			if (order.getPreorderway() == null || order.getPreorderway().equals("")) {
				viewHolder.txtTravelType.setText(mContext.getString(R.string.travel_type22));
				viewHolder.txtStartDate.setVisibility(View.GONE);
				viewHolder.txtDuration.setVisibility(View.GONE);
			} else {
				if (order.getPreorderway().equals("01801")) {

					try {
						Date startDate = sdf.parse(order.getPreorderstartdate());
						Date endDate = sdf.parse(order.getPreorderenddate());
						// The same inclusive whole-day count as in AllOrderAdapter.
						long duration = ((endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24)) + 1;
						Log.e("OrderSellerPager", "startDate=" + sdf2.format(startDate));
						Log.e("OrderSellerPager", "txtDuration=" + duration + mContext.getString(R.string.last));
						viewHolder.txtStartDate.setText(sdf2.format(startDate));
						viewHolder.txtDuration.setText(duration + mContext.getString(R.string.last));
						viewHolder.txtStartDate.setVisibility(View.VISIBLE);
						viewHolder.txtDuration.setVisibility(View.VISIBLE);
						viewHolder.txtTravelType.setText(mContext.getString(R.string.travel_type11));
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
				} else {
					viewHolder.txtTravelType.setText(mContext.getString(R.string.travel_type22));
					viewHolder.txtStartDate.setVisibility(View.GONE);
					viewHolder.txtDuration.setVisibility(View.GONE);
				}

			}
			viewHolder.txtNickName.setText(order.getUsernickname());
			viewHolder.txtPrice.setText("￥" + order.getPredetailprice());
			viewHolder.imgProduct.setDefaultImageResId(R.drawable.a20141222163104);
			ImageUtil.setImageAlphaAnimation(viewHolder.imgProduct);
			viewHolder.imgProduct.setImageUrl(order.getPreimgposition() + "", NetworkUtil.getImageLoader());
			viewHolder.txtTitle.setText(order.getCommoditytitle());

			// Keeping the id and the order on the holder lets the row click read them back through
			// the view's tag, so they match the row currently shown even after recycling.
			viewHolder.predetailId = order.getPredetailid();
			viewHolder.order = order;

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Order clickedOrder = ((ViewHolder) view.getTag()).order;
					// 00901 orders open the product page by preorder id. All other orders open the
					// order detail by predetail id, with the seller role.
					if (clickedOrder.getProcessingstate().equals("00901")) {
						Intent intent = new Intent(mContext, ProductActivity.class);

						intent.putExtra("id", clickedOrder.getPreorderid());
						mContext.startActivity(intent);
					} else {
						Intent intent = new Intent(mContext, OrderDetailActivity.class);
						String predetailId = ((ViewHolder) view.getTag()).predetailId;
						intent.putExtra("id", predetailId);
						intent.putExtra("userRole", "seller");
						mContext.startActivity(intent);
					}

				}
			});
			return convertView;
		}

		class ViewHolder {
			LinearLayout topLayout;
			NetworkImageView imgProduct = null;

			String predetailId;
			Order order;

			RelativeLayout layoutOperationBtn;
			TextView txtNickName;
			TextView txtLocation;
			TextView txtType;
			TextView txtSumPrice;
			TextView txtStatus;
			TextView txtDuration;
			TextView txtStartDate;
			TextView txtTravelType;
			TextView txtTitle;
			TextView txtPrice;
			TextView txtCount;
			Button btnOperation;

		}

	}

	/**
	 * Gson target for the order reply: a page of groups, each with a location, a date range and
	 * its list of order details.
	 */
	public class OrderSeller_AllBean {

		public int curPage;
		public int pageCount;

		public List<ChildBean> list;

		public class ChildBean {
			public String preorderlocation;
			public String preorderstartdate;
			public String preorderenddate;

			public List<Order> predetaillist;

		}
	}

}
