/*
 * Shows statistics for one published item, fetched from the server by the id and product type
 * passed in the intent. The type picks one of two endpoints. The network callback tags the raw
 * JSON with arg1 1 or 2 and hands it to the handler, which parses it with Gson into BookBean or
 * GrabBean and then fills the header and the list. A loading overlay covers the content until data
 * arrives, and if it reports no data, message 1003 swaps in the empty view.
 */
package com.minedor.susugo.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Order;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.view.NetworkImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderStatisticsActivity extends BaseActivity {

	TextView txtTitle;
	TextView txtType;
	TextView txtPrice;
	TextView txtSumOrderCount;
	TextView txtSumGrabCount;
	NetworkImageView imgProduct = null;
	ListView list = null;
	boolean isCreate;
	private LinearLayout layout;
	private View layoutContent;
	/**
	 * Product type code from the intent; it is read both in init and later in the network callback
	 * to choose the message tag.
	 */
	String productType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_order_statistics);
		super.onCreate(savedInstanceState);
		isCreate = true;
		// Views must be looked up before init, because the loaded data is written straight into
		// these fields.
		findViews();
		init();

	}

	private void findViews() {
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtType = (TextView) findViewById(R.id.txtType);
		txtPrice = (TextView) findViewById(R.id.txtPrice);
		txtSumOrderCount = (TextView) findViewById(R.id.txtSumOrderCount);
		txtSumGrabCount = (TextView) findViewById(R.id.txtSumGrabCount);
		imgProduct = (NetworkImageView) findViewById(R.id.imgProduct);
		list = (ListView) findViewById(R.id.list);

		layout = (LinearLayout) findViewById(R.id.layout);
		layoutContent = findViewById(R.id.layout_content);
	}

	private void init() {
		initHead(R.string.order_statistics, true, false, null);
		Intent intent = getIntent();
		// getExtras() must be non-null and product_type present, since equals is called on it
		// directly; a type other than "00801" or "00802" starts no request, so no overlay or data
		// appears.
		String id = intent.getExtras().getString("id");
		productType = intent.getExtras().getString("product_type");
		if (productType.equals("00801")) {
			bookdetail(id);
		} else if (productType.equals("00802")) {
			grabdetail(id);
		}
	}

	/**
	 * Puts the id under the key preorderid and posts it to the book statistics endpoint;
	 * grabdetail differs only in the endpoint.
	 */
	public void bookdetail(String id) {
		JSONObject json = new JSONObject();

		try {
			json.put("preorderid", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = URLUtil
				.createURL(
						AppData.BOOK_STATISTICS,
						json);
		loadData(url);
	}

	public void grabdetail(String id) {
		JSONObject json = new JSONObject();

		try {
			json.put("preorderid", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = URLUtil
				.createURL(
						AppData.GRAB_STATISTICS,
						json);
		loadData(url);
	}

	/**
	 * Shows the loading overlay over layoutContent, then posts to url; on success the raw response
	 * string goes to the handler with arg1 1 for type "00801" or 2 for "00802", and a failed
	 * request sends no message from this callback.
	 */
	public void loadData(String url) {
		Log.e("url", url);
		showLoadingDialog(this, layoutContent, null, 0,
				new NoDataCallBack() {
					@Override
					public void noDataCallBack() {
						handler.sendEmptyMessage(1003);
					}
				});
		NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if (isSuccess) {
					if (productType.equals("00801")) {
						Message msg = new Message();
						msg.arg1 = 1;
						msg.obj = Result;
						handler.sendMessage(msg);
					} else if (productType.equals("00802")) {
						Message msg = new Message();
						msg.arg1 = 2;
						msg.obj = Result;
						handler.sendMessage(msg);
					}
				}
			}
		});
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		// Dispatches on arg1 first: 1 parses a BookBean and 2 a GrabBean, and only a message whose
		// arg1 is neither reaches the what == 1003 check. Parsing and view updates run here, on
		// the handler's looper, rather than inside the network callback.
		public void handleMessage(android.os.Message msg) {
			if (msg.arg1 == 1) {
				Type listType = new TypeToken<BookBean>() {
				}.getType();
				Gson gson = new Gson();
				BookBean model = gson.fromJson((String) msg.obj, listType);
				setBookOrderData(model);
			} else if (msg.arg1 == 2) {
				Type listType = new TypeToken<GrabBean>() {
				}.getType();
				Gson gson = new Gson();
				GrabBean model = gson.fromJson((String) msg.obj, listType);
				setGrabOrderData(model);
			} else if (msg.what == 1003) {
				setNoDataView(OrderStatisticsActivity.this, layout, 0, 0);
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Closes the overlay, fills the header from orderinfo using the preorder unit price, then
	 * lists the details except those whose processingstate is "00906". The total adds predetailqty
	 * over the kept rows: for quantities "2", "5" (state "00906") and "1", two rows remain and the
	 * total is 3. Each quantity must parse as an int or parseInt throws.
	 */
	void setBookOrderData(BookBean bean) {
		closeLoading(layoutContent);
		Order order = bean.orderinfo;
		// The local drawable is shown first and stays until the network image at preimgposition
		// loads.
		imgProduct.setImageResource(R.drawable.a20141222163104);
		imgProduct.setImageUrl(
				"" + order.getPreimgposition(),
				NetworkUtil.getImageLoader());
		txtPrice.setText("￥" + order.getPreunitprice());
		txtTitle.setText(order.getCommoditytitle());
		txtType.setBackgroundResource(R.drawable.txt_state_book);
		txtType.setText(R.string.product_state_book);

		// 预售数量
		String count = getString(R.string.book_sum_count);
		// 去除状态为00906的数据
		List<BookBean.Detail> details = bean.detailList;
		List<BookBean.Detail> targetDetail = new ArrayList<BookBean.Detail>();
		for (int i = 0; i < details.size(); i++) {
			// equals is called on processingstate, so every detail from the server must carry one.
			if (!details.get(i).processingstate.equals("00906")) {
				targetDetail.add(details.get(i));
			}
		}

		int sum = 0;
		for (int i = 0; i < targetDetail.size(); i++) {
			sum += Integer.parseInt(targetDetail.get(i).predetailqty);
		}
		txtSumOrderCount.setText(String.format(count, sum));
		StatisticsAdapterBook adapter = new StatisticsAdapterBook(targetDetail);
		list.setAdapter(adapter);
	}

	/**
	 * Builds one row per known state code in a fixed order that matches the label indexes in
	 * StatisticsAdapterGrab, instead of listing server rows as they come. The sell_state_in_order
	 * array must have at least six entries, or the fixed indexes below go out of range.
	 */
	void setGrabOrderData(GrabBean bean) {
		closeLoading(layoutContent);
		String state[] = getResources().getStringArray(R.array.sell_state_in_order);

		// 为每个状态建立一条数据
		List<GrabBean.Detail> details = new ArrayList<GrabBean.Detail>();
		GrabBean grabBean = new GrabBean();
		for (int i = 0; i < state.length; i++) {
			// GrabBean.Detail is an inner class, so each instance needs an enclosing GrabBean, and
			// a throwaway one is used here.
			details.add(grabBean.new Detail());
		}
		int sum = 0;
		details.get(0).processingstate = "00902";
		details.get(1).processingstate = "00904";
		details.get(2).processingstate = "00903";
		details.get(3).processingstate = "00905";
		details.get(4).processingstate = "00907";
		details.get(5).processingstate = "00908";

		List<GrabBean.Detail> detailsInvolved = new ArrayList<GrabBean.Detail>();
		// Each row starts at "0" and takes the orderdetailsum of the first server detail with the
		// same state, and the total adds only matched sums. Example: server details 00904 → "3"
		// and 00907 → "2" give rows 0, 3, 0, 0, 2, 0 and a total of 5. Server states outside the
		// six codes are ignored.
		for (int i = 0; i < details.size(); i++) {
			details.get(i).orderdetailsum = "0";
			// Each row carries the preorder id so a tap can open that state's list for this item.
			details.get(i).preorderid = bean.orderinfo.getPreorderid();
			for (int j = 0; j < bean.detailList.size(); j++) {
				if (bean.detailList.get(j).processingstate.equals(details.get(i).processingstate)) {
					details.get(i).orderdetailsum = bean.detailList.get(j).orderdetailsum;

					// 求出总数据量
					sum += Integer.parseInt(bean.detailList.get(j).orderdetailsum);
					break;
				}
			}
		}

		Order order = bean.orderinfo;
		imgProduct.setImageResource(R.drawable.a20141222163104);
		imgProduct.setImageUrl(
				"" + order.getPreimgposition(),
				NetworkUtil.getImageLoader());
		txtPrice.setText("￥" + order.getBuyingunitprice());
		txtTitle.setText(order.getCommoditytitle());
		txtType.setBackgroundResource(R.drawable.txt_state_grab);
		txtType.setText(R.string.product_state_grab);

		// 已抢数量
		String grab_sum_count = getString(R.string.grab_sum_count);
		// 订单数量
		String order_sum_count = getString(R.string.order_sum_count);
		// The order total is the sum of the rows, while the grabbed count comes straight from
		// orderinfo; only this path makes the grab count line visible.
		txtSumOrderCount.setText(String.format(order_sum_count, sum));
		txtSumGrabCount.setText(String.format(grab_sum_count, order.getBuyinghqty()));
		txtSumGrabCount.setVisibility(View.VISIBLE);
		StatisticsAdapterGrab adapter = new StatisticsAdapterGrab(details);
		list.setAdapter(adapter);
	}

	/**
	 * Rows alternate light_white and white backgrounds for even and odd positions, and getItem
	 * returns the position rather than the detail.
	 */
	class StatisticsAdapterGrab extends BaseAdapter {
		List<GrabBean.Detail> data = null;

		public StatisticsAdapterGrab(List<GrabBean.Detail> detailList) {
			data = detailList;
		}

		@Override
		public int getCount() {
			return data.size();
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
		public View getView(int position, View view, ViewGroup parent) {
			TextView txtState = null;
			TextView txtCount = null;
			final GrabBean.Detail detail = data.get(position);
			if (view == null) {
				view = View.inflate(OrderStatisticsActivity.this,
						R.layout.list_item_order_statistics_grab, null);
			}
			txtState = (TextView) view.findViewById(R.id.txtType);
			txtCount = (TextView) view.findViewById(R.id.txtCount);
			if (position % 2 == 0) {
				view.setBackgroundColor(getResources().getColor(R.color.light_white));
			} else {
				view.setBackgroundColor(getResources().getColor(R.color.white));
			}
			// Maps the state code to a label using the same index order that setGrabOrderData
			// assigns; an unmatched code leaves the text null.
			String[] state = getResources().getStringArray(R.array.sell_state_in_order);
			String str = null;
			if (detail.processingstate.equals("00902")) {
				str = state[0];
			} else if (detail.processingstate.equals("00904")) {
				str = state[1];
			} else if (detail.processingstate.equals("00903")) {
				str = state[2];
			} else if (detail.processingstate.equals("00905")) {
				str = state[3];
			} else if (detail.processingstate.equals("00907")) {
				str = state[4];
			} else if (detail.processingstate.equals("00908")) {
				str = state[5];
			}
			txtState.setText(str);
			txtCount.setText(detail.orderdetailsum + " 单");
			// A new listener is set on every bind, so a recycled row opens the state list for its
			// current detail, passing the state code and preorder id.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(
							OrderStatisticsActivity.this, GrabStateActivity.class);
					intent.putExtra("state", detail.processingstate);
					intent.putExtra("productId", detail.preorderid);
					startActivity(intent);
				}
			});
			return view;
		}

	}

	/**
	 * Keeps a ViewHolderBook in the view tag so recycled rows skip findViewById; on reuse, the
	 * freshly created holder is replaced by the tagged one.
	 */
	class StatisticsAdapterBook extends BaseAdapter {

		List<BookBean.Detail> data;

		public StatisticsAdapterBook(List<BookBean.Detail> detailList) {
			data = detailList;
		}

		@Override
		public int getCount() {
			return data.size();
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
		public View getView(int position, View view, ViewGroup parent) {
			BookBean.Detail detail = data.get(position);

			ViewHolderBook vh = new ViewHolderBook();
			if (view == null) {
				view = View.inflate(OrderStatisticsActivity.this,
						R.layout.list_item_order_statistics_book, null);
				vh.imageUesrhead = (NetworkImageView) view
						.findViewById(R.id.imgHead);
				vh.txtNickName = (TextView) view
						.findViewById(R.id.txtNickName);
				vh.txtCount = (TextView) view.findViewById(R.id.txtCount);
				view.setTag(vh);
			} else {
				vh = (ViewHolderBook) view.getTag();
			}

			if (position % 2 == 0) {
				view.setBackgroundColor(getResources().getColor(R.color.light_white));
			} else {
				view.setBackgroundColor(getResources().getColor(R.color.white));
			}
			// The head image is set only when imgHead was found in the row layout.
			if (vh.imageUesrhead != null) {
				vh.imageUesrhead.setImageUrl(
						"" + data.get(position).userhead,
						NetworkUtil.getImageLoader());
			}

			vh.txtNickName.setText(detail.usernickname);
			String format = getString(R.string.book_detail_count);
			// predetailqty is parsed to an int for the format string, so it must be numeric.
			vh.txtCount.setText(String.format(format,
					Integer.parseInt(detail.predetailqty)));
			return view;
		}

	}

	class ViewHolderBook {

		TextView txtNickName = null;
		TextView txtCount = null;
		NetworkImageView imageUesrhead = null;

	}

	/**
	 * Gson target for the book statistics response; field names must match the JSON keys.
	 */
	class BookBean {

		class Detail {
			String userhead;
			String usernickname;
			String predetailqty;
			String predetailid;
			String processingstate;
		}

		Order orderinfo;
		List<Detail> detailList;
	}

	/**
	 * Gson target for the grab statistics response; its Detail class is also used to build the
	 * fixed per-state rows.
	 */
	class GrabBean {

		class Detail {
			String orderdetailsum;
			String preorderid;
			String processingstate;
		}

		Order orderinfo;

		List<Detail> detailList;
	}

}
