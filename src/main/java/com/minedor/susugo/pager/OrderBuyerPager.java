/*
 * Lists the current user's buyer orders that match the completionstatus given at construction,
 * paged with pull-to-refresh and load-more. onLoadMore raises curPage before requesting, and the
 * code steps it back when that page fails or comes back empty. A refresh, from a pull or from the
 * adapter's own callback, sets isRefresh so the response builds a new adapter instead of
 * appending.
 */
package com.minedor.susugo.pager;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.BaseActivity;
import com.minedor.susugo.adapter.OrderAdapter;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Order;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.view.XListView;
import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** 按 completionstatus 查询买家订单的页面 */
public class OrderBuyerPager extends BasePager implements XListView.IXListViewListener {

	protected static final String TAG = "OrderBuyerPager";
	XListView listProduct = null;
	String completionstatus = "";

	/**
	 * Page to request next; it starts at 1 and the server counts pages from 1.
	 */
	int curPage = 1;
	OrderAdapter adapter = null;
	public OrderBuyerPager(Context context, String completionstatus) {
		super(context);
		this.completionstatus = completionstatus;
	}

	@Override
	public void initView() {
		View view = View.inflate(mContext, R.layout.page_order_buyer, null);
		listProduct = (XListView) view.findViewById(R.id.listProduct);
		listProduct.setPullRefreshEnable(true);
		listProduct.setPullLoadEnable(true);
		listProduct.setXListViewListener(this);
		mRootView = view;

	}

	@Override
	public void onLoadData() {
		requestOrder();

	}

	/**
	 * When true, the next successful response replaces the adapter rather than appending; it is
	 * reset as soon as the new adapter is set.
	 */
	boolean isRefresh = false;

	private void requestOrder() {
		JSONObject json = new JSONObject();
		try {
			json.put("userid", AppData.currUser.userid);
			json.put("userSessionID", AppData.userSessionId);
			json.put("completionstatus", completionstatus);
			json.put("curPage", curPage + "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = URLUtil.createURL(
				AppData.BUYER_ORDER, json);


		NetworkUtil.loadDataWithError(Request.Method.POST, url, new NetworkUtil.NetCallback() {

			@Override
			public void getResult(boolean isSuccess, String Result) {
				if (isSuccess) {
					getModel(Result);
				} else {
					((BaseActivity) mContext).closeProgressBar();
					Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
					// A failed load-more asks for the same page again next time.
					if (curPage > 1) {
						curPage--;
					}
					listProduct.stopRefresh();
					listProduct.stopLoadMore();
				}
			}
		});

	}

	private void getModel(String jsonData) {
		((BaseActivity) mContext).closeProgressBar();
		try {

			Type listType = new TypeToken<OrderBean>() {
			}.getType();
			Gson gson = new Gson();
			OrderBean models = gson.fromJson(jsonData, listType);
			// A new adapter means the old rows are discarded; the OrderAdapter refresh callback
			// goes back to page 1 the same way as a pull.
			if (adapter == null || isRefresh) {
				adapter = new OrderAdapter(mContext, models.list);
				adapter.setOnRefreshListener(new OrderAdapter.OnRefresh() {

					@Override
					public void refresh() {
						Log.e(TAG, "refresh");
						curPage = 1;
						isRefresh = true;
						adapter.notifyDataSetInvalidated();
						requestOrder();
					}
				});
				listProduct.setAdapter(adapter);
				OrderBuyerPager.this.isRefresh = false;
				listProduct.stopRefresh();

			} else {
				if (models.list.size() > 0) {
					Log.e("models.list", models.list.size() + "");
					adapter.addData(models.list);
					listProduct.stopLoadMore();
				} else {
					// An empty page undoes the increment from onLoadMore, so a later load-more
					// asks for the same page number again.
					curPage--;
					listProduct.stopLoadMore();
				}
			}

		} catch (JsonSyntaxException e) {
		}
	}

	public void refresh() {
		isRefresh = true;
		curPage = 1;
		requestOrder();
	}

	@Override
	public void onRefresh() {
		refresh();

	}

	@Override
	public void onLoadMore() {
		curPage++;
		requestOrder();

	}

	/**
	 * Gson fills these fields by name from the response; only list is read here.
	 */
	public class OrderBean {
		int curPage; // 当前页
		int pageCount; // 总页数
		List<Order> list = null;
	}
}
