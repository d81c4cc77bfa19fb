/*
 * Lists one product's orders in one processing state, page by page, in a pull-to-refresh
 * XListView. The state and product id come from the intent, and the state code also picks the
 * title from the sell_state_in_order array. Each request posts the state, product id and page
 * number. Gson parses the response into an OrderBean, whose list is either added to the existing
 * StateOrderAdapter or used to build a new one on first load or after a refresh.
 */
package com.minedor.susugo.activity;

import android.os.Bundle;
import android.util.Log;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Order;
import com.minedor.susugo.pager.OrderSellerPager;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.ToastUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.view.XListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GrabStateActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private static final String TAG = "GrabStateActivity";
	String state;// 状态
	String productId;// 抢购商品的id

	/**
	 * Page numbers start at 1; the index goes back by one when a load-more fails or returns an
	 * empty page.
	 */
	int indexPage = 1;// 当前页

	/**
	 * onRefresh sets this so the next successful response replaces the adapter instead of
	 * appending; it is reset once that happens.
	 */
	boolean isRefresh = false;

	OrderSellerPager.StateOrderAdapter stateOrderAdapter;

	XListView listOrder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_grab_state);
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		listOrder = (XListView) findViewById(R.id.listProduct);
		listOrder.setXListViewListener(this);
		listOrder.setPullRefreshEnable(true);
		listOrder.setPullLoadEnable(true);

		Bundle bundle = getIntent().getExtras();
		state = bundle.getString("state");
		productId = bundle.getString("productId");
		requestOrder(indexPage);

		String states[] = getResources().getStringArray(
				R.array.sell_state_in_order);
		String targetState = null;
		// Each state code maps to a fixed index in the array; for example, 00904 gives the second
		// entry.
		if (state.equals("00902")) {
			targetState = states[0];
		} else if (state.equals("00904")) {
			targetState = states[1];
		} else if (state.equals("00903")) {
			targetState = states[2];
		} else if (state.equals("00905")) {
			targetState = states[3];
		} else if (state.equals("00907")) {
			targetState = states[4];
		} else if (state.equals("00908")) {
			targetState = states[5];
		}

		initHead(targetState + getResources().getString(R.string.order), true,
				false, null);
	}

	@Override
	public void onRefresh() {
		Log.e(TAG, "onRefresh");
		isRefresh = true;
		indexPage = 1;
		requestOrder(indexPage);
	}

	@Override
	public void onLoadMore() {
		indexPage++;
		requestOrder(indexPage);
	}

	private void requestOrder(int indexPage) {
		JSONObject json = new JSONObject();
		try {
			json.put("processingstate", state);
			json.put("preorderid", productId);
			json.put("curPage", indexPage);
			String url = URLUtil
					.createURL(
							AppData.GRAB_STATE_ORDER,
							json);
			requestAllOrder(url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void requestAllOrder(String url) {
		NetworkUtil.loadDataWithError(NetworkUtil.METODO_POST, url,
				new NetworkUtil.NetCallback() {
					@Override
					public void getResult(boolean isSuccess, String Result) {
						try {
							// A successful response with a non-zero flag changes neither the list
							// nor the page index.
							if (isSuccess && new JSONObject(Result).getInt("flag") == 0) {

								Type listType = new TypeToken<OrderBean>() {
								}.getType();
								Gson gson = new Gson();

								OrderBean models = gson.fromJson(Result,
										listType);

								List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

								if (stateOrderAdapter != null && !isRefresh) {

									Log.e("addData", "addData data.size()"
											+ data.size());

									// An empty page undoes the increment from onLoadMore: after
									// asking for page 3, the index goes back to 2, so the next
									// load asks for 3 again.
									if (models.list.size() > 0) {
										stateOrderAdapter.addData2(models.list);
									} else {
										indexPage--;
									}
								} else {

									stateOrderAdapter = new OrderSellerPager.StateOrderAdapter(
											models.list,GrabStateActivity.this);
									listOrder.setAdapter(stateOrderAdapter);
									isRefresh = false;
									Log.e("setAdapter", "setAdapter data.size()"
											+ data.size());
								}
							} else if (!isSuccess) {
								ToastUtil.showToast(GrabStateActivity.this, R.string.net_error);
								// A failed load-more asks for the same page again next time.
								if (indexPage > 1) {
									indexPage--;
								}
							}
						} catch (JsonSyntaxException e) {
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Both stop calls run after every response, parse failures included, so
						// the list's header and footer always leave their loading state.
						listOrder.stopRefresh();
						listOrder.stopLoadMore();
					}
				});
	}

/**
 * Gson target for the response; only its list field is read from the JSON.
 */
class OrderBean {
	List<Order> list;
}
}
