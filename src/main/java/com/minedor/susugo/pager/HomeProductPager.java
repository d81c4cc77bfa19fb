/*
 * Loads home product listings page by page into an XListView, filtered by category, region,
 * location, preorder way and followed user. Every entry point, whether first load,
 * pull-to-refresh, load-more, a filter change or clear, ends in loadProducts, which posts the
 * filters as JSON and passes the reply to getModel. The shared fields pageIndex and isRefresh are
 * set by callers before each request and read by getModel to choose between replacing and
 * appending adapter data, or rolling the page back.
 */
package com.minedor.susugo.pager;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.activityhelper.HomeFragment_helper;
import com.minedor.susugo.adapter.HomeListAdapter;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Product;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.view.XListView;
import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeProductPager extends BasePager implements XListView.IXListViewListener {
	XListView listProduct = null;
	private int pageIndex = 1;

	boolean isRefresh = false;
	Context context;
	public HomeListAdapter adapter = null;
	String catgoryCode = "";
	String country = "";
	String focusUserid = "";
	String countryClassify = "";
	String preorderway = "";

	public HomeProductPager(Context context) {
		super(context);
		this.context = context;

	}

	public HomeProductPager(Context context, String catgory) {
		super(context);
		this.context = context;
		this.catgoryCode = catgory;

	}

	@Override
	public void initView() {
		View view = View.inflate(mContext, R.layout.page_home_product, null);
		mRootView = view;
		listProduct = (XListView) view.findViewById(R.id.listHomeProducts);

		listProduct.setPullRefreshEnable(true);
		listProduct.setPullLoadEnable(true);
		listProduct.setXListViewListener(this);
	}

	@Override
	public void onLoadData() {
		// countryClassify picks the filters sent: null sends no region, location or followed user,
		// "01901" sends country as the location, and any other value is sent as the region
		// classify.
		if (countryClassify == null) {
			loadProducts(pageIndex + "", catgoryCode, "", "", preorderway, "");
		} else if (countryClassify.equals("01901")) {
			loadProducts(pageIndex + "", catgoryCode, country, "", preorderway,
					focusUserid);
		} else {
			loadProducts(pageIndex + "", catgoryCode, "", countryClassify,
					preorderway, focusUserid);
		}
	}

	@Override
	public void onRefresh() {
		// Page 1 with isRefresh set makes getModel replace the adapter rather than append to it.
		pageIndex = 1;
		isRefresh = true;
		if (countryClassify == null) {
			loadProducts(pageIndex + "", catgoryCode, "", "", preorderway, "");
		} else if (countryClassify.equals("01901")) {
			loadProducts(pageIndex + "", catgoryCode, country, "", preorderway,
					focusUserid);
		} else {
			loadProducts(pageIndex + "", catgoryCode, "", countryClassify,
					preorderway, focusUserid);
		}
	}

	@Override
	public void onLoadMore() {
		// The page is advanced before the request; a failure or an empty reply steps it back, e.g.
		// page 3 goes to 4 and returns to 3.
		pageIndex = pageIndex + 1;
		if (countryClassify == null) {
			loadProducts(pageIndex + "", catgoryCode, "", "", preorderway, "");
		} else if (countryClassify.equals("01901")) {
			loadProducts(pageIndex + "", catgoryCode, country, "", preorderway,
					focusUserid);
		} else {
			loadProducts(pageIndex + "", catgoryCode, "", countryClassify,
					preorderway, focusUserid);
		}
	}

	public void setClassify(String countryClassify, String country,
			String preorderway) {
		this.countryClassify = countryClassify;
		this.country = country;
		this.preorderway = preorderway;
		isRefresh = true;
		pageIndex = 1;
		// Before the view exists the filters are only stored, and the first onLoadData applies
		// them.
		if (mRootView != null) {
			if (countryClassify == null) {
				loadProducts("1", catgoryCode, "", "", preorderway, "");
			} else if (countryClassify.equals("01901")) {
				loadProducts(pageIndex + "", catgoryCode, country, "",
						preorderway, focusUserid);
			} else {
				loadProducts(pageIndex + "", catgoryCode, "", countryClassify,
						preorderway, focusUserid);
			}
		}
	}

	public void setFocus(boolean isFocus) {
		isRefresh = true;
		pageIndex = 1;
		if (isFocus) {
			// Needs AppData.currUser to be set before the followed-user filter is switched on.
			this.focusUserid = AppData.currUser.userid;
		} else {
			this.focusUserid = "";
		}
		// Reloads through setClassify with the stored filters, so the focus change combines with
		// them.
		setClassify(countryClassify, country, preorderway);
	}

	public void clear() {
		isRefresh = true;
		country = "";
		focusUserid = "";
		countryClassify = "";
		preorderway = "";
		pageIndex = 1;
		if (mRootView != null) {
			// Every filter goes out as an empty string; later loads take the non-null branch and
			// send an empty region classify.
			loadProducts(pageIndex + "", catgoryCode, "", countryClassify,
					preorderway, focusUserid);
		}
	}

	public void loadProducts(final String index, final String catgoryCode,
			String country, String countryClassify, String preorderway,
			String focusUserid) {
		try {
			JSONObject json = new JSONObject();
			json.put("attuserid", focusUserid);
			json.put("preorderlocation", country);
			json.put("commoditytype", catgoryCode);
			json.put("regionclassify", countryClassify);
			json.put("curPage", index);
			json.put("preorderway", preorderway);

			String url = URLUtil
					.createURL(
							AppData.HOME_PRODUCTS,
							json);

			NetworkUtil.loadDataWithError(Request.Method.POST, url, new NetworkUtil.NetCallback() {

				@Override
				public void getResult(boolean isSuccess, String Result) {
					if (isSuccess) {
						getModel(Result);
					} else {
						Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
						// A failed load-more asks for the same page again next time.
						if (pageIndex > 1) {
							pageIndex = pageIndex - 1;
						}
						listProduct.stopRefresh();
						listProduct.stopLoadMore();
					}
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getModel(String jsonData) {
		// A reply that fails to parse is dropped, leaving the rows, the indicators and pageIndex
		// as they were.
		try {
			Type listType = new TypeToken<HomeFragment_helper.HomeProductBean>() {
			}.getType();
			Gson gson = new Gson();
			HomeFragment_helper.HomeProductBean homeProductBean = gson.fromJson(jsonData, listType);
			// A reply without a product list is read as an empty page.
			if (homeProductBean.preList == null) {
				homeProductBean.preList = new ArrayList<Product>();
			}
			// A refresh or the first reply rebuilds the adapter from this page alone; otherwise
			// the page is appended.
			if (adapter == null || isRefresh) {
				adapter = new HomeListAdapter(mContext,
						homeProductBean.preList);
				listProduct.setAdapter(adapter);
				listProduct.stopRefresh();
				isRefresh = false;

				Log.e("", "setAdapter " + homeProductBean.preList.size());
			} else {

				if (homeProductBean.preList != null) {
					if (homeProductBean.preList.size() > 0) {
						adapter.addData(homeProductBean.preList);
					} else {
						// An empty later page undoes the increment made in onLoadMore, so the next
						// pull asks for that page again.
						pageIndex = pageIndex - 1;
					}
					listProduct.stopLoadMore();
				}
			}
		} catch (JsonSyntaxException e) {
		}
	}
}
