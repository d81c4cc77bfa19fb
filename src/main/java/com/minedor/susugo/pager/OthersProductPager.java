/*
 * Lists the products another user has posted, page by page, in an XListView with both pull-down
 * refresh and pull-up load-more. getData posts the viewed user's id, the current user's id, the
 * page number and the session id. dealWithData then flattens each route's order list into mList
 * and marks the first order of every route to show a route card. First-page loads report
 * IS_LOADING, LOAD_OVER, NO_DATA or BAD_NET to bgHandler, and MyBaseAdapter renders mList with
 * this pager passed in. A scroll listener tracks which visible row begins a route card.
 */
package com.minedor.susugo.pager;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.adapter.MyBaseAdapter;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.MyProductInfos;
import com.minedor.susugo.model.OneRoute;
import com.minedor.susugo.model.Product2;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.view.XListView;
import com.android.volley.Request;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OthersProductPager extends BasePager implements
		XListView.IXListViewListener {

	private String mOthersUserid;
	private XListView lvProducts;
	private BaseAdapter adapter;
	private List<Product2> mList = new ArrayList<Product2>();
	// 当前页码
	private int curPage;
	// 总页码
	private int pageCount;
	private LinearLayout ll_content;
	private PopupWindow popWindow;
	// 当前第一个可见的Item的位置
	private int curFistVisibleItem = -1;

	public OthersProductPager(Context context, String othersuserid) {
		super(context);
		mOthersUserid = othersuserid;
	}

	@Override
	public void initView() {
		View view = View.inflate(mContext, R.layout.page_product_view_others,
				null);
		ll_content = (LinearLayout) view.findViewById(R.id.ll_content2);
		lvProducts = (XListView) view.findViewById(R.id.lv_myproduct);
		lvProducts.setXListViewListener(this);
		lvProducts.setPullRefreshEnable(true);
		lvProducts.setPullLoadEnable(true);
		lvProducts.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// curFistVisibleItem only moves onto or off rows that begin a route card, and
				// position 0 is ignored. When scrolling down, it takes the new first position if
				// mList.get(position - 1) starts a route, for example position 3 when mList.get(2)
				// is a card row. When scrolling up, it takes the new position if the row it was on
				// starts a route.
				if (!mList.isEmpty()) {
					if (firstVisibleItem != 0) { // 如果首个Item刚好显示之后，就什么都不做了
						if (firstVisibleItem > curFistVisibleItem) { // 如果firstVisibleItem
																		// >
																		// curFistVisibleItem(即ListView向下滑动发生变化时才执行)
							if (mList.get(firstVisibleItem - 1).showRouteCard) { // 实际的item位置比firstVisibleItem小1
								curFistVisibleItem = firstVisibleItem;
							}
						} else if (firstVisibleItem < curFistVisibleItem) { // 如果firstVisibleItem
																			// <
																			// curFistVisibleItem(即ListView向上滑动发生变化时才执行)
							if (mList.get(curFistVisibleItem - 1).showRouteCard) { // 实际的item位置比curFistVisibleItem小1
								curFistVisibleItem = firstVisibleItem;
							}
						}
					}
				}
			}
		});
		initBackView(view, mContext.getResources().getString(
				R.string.msg_no_product_other), ll_content);
		mRootView = view;
	}

	@Override
	public void onLoadData() {
		getData(true, true);
	}

	private void getData(boolean cleanCurInfo, boolean isLoadingOrRefresh) {
		// 重新加载数据时，移除所有回调函数中的控件操作事件
		if (cleanCurInfo && isLoadingOrRefresh) {
			// Only the first load from onLoadData sends IS_LOADING. A pull-down refresh passes
			// false and does not send it.
			bgHandler.sendEmptyMessage(IS_LOADING);
		}
		// 加载数据，默认是第一页
		int targetPage;
		if (cleanCurInfo) {
			targetPage = 1;
		} else {
			targetPage = curPage + 1;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("preordersperson", mOthersUserid);
			json.put("usersid", AppData.currUser.userid);
			// Unlike on the fans page, the page number goes out as an integer.
			json.put("curPage", targetPage);
			json.put("userSessionID", AppData.userSessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = URLUtil
				.createURL(
						AppData.PRODUCT_POSTED_BY_USER,
						json);
		NetworkUtil.loadDataWithError(Request.Method.POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if (isSuccess) {
					Gson gson = new Gson();
					MyProductInfos info = gson.fromJson(Result,
							MyProductInfos.class);
					// 清除当前所有数据
					if (cleanCurInfo) {
						// The list is cleared only once a successful reply arrives, so a failed
						// refresh keeps the old rows. The scroll marker is reset together with the
						// list.
						mList.clear();
						curFistVisibleItem = -1;
					}
					// 处理数据
					dealWithData(info);

					if (adapter == null) {
						adapter = new MyBaseAdapter(mContext,
								OthersProductPager.this, mList);
						lvProducts.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					// 设置是否需要开启加载更多查看功能
					setXlvLoadMoreEnable();
					// 刷新之后处理
					onLoad();
					// Load-state messages are sent only for page-1 loads. A load-more reply never
					// sends them.
					if (cleanCurInfo) {
						if (mList.size() != 0) {
							bgHandler.sendEmptyMessage(LOAD_OVER);
						} else {
							bgHandler.sendEmptyMessage(NO_DATA);
						}
					}
				} else {
					Toast.makeText(mContext, R.string.net_error,
							Toast.LENGTH_SHORT).show();
					if (cleanCurInfo) {
						bgHandler.sendEmptyMessage(BAD_NET);
					}
				}
			}
		});
	}

	// 设置上拉加载更多的开启与关闭
	private void setXlvLoadMoreEnable() {
		if (curPage >= pageCount) {
			lvProducts.setPullLoadEnable(false); // 关闭上拉加载更多
		} else {
			lvProducts.setPullLoadEnable(true); // 开启上拉加载更多
		}
	}

	// 刷新数据及设置上拉加载与上拉刷新控件的状态
	private void onLoad() {
		lvProducts.stopRefresh();
		lvProducts.stopLoadMore();
		lvProducts.setRefreshTime(new SimpleDateFormat().format(new Date()));
	}

	// 处理数据
	private void dealWithData(MyProductInfos info) {
		// Paging values come from the reply, and setXlvLoadMoreEnable compares them: curPage 3 of
		// pageCount 3 turns load-more off.
		curPage = info.curPage; // 当前页面
		pageCount = info.pageCount; // 总页面
		mList.size();
		// For example, a route with three orders adds three rows flagged true, false, false, so
		// only its first row starts a card. Each order's preordersperson is set to the viewed
		// user's id.
		for (OneRoute oneRoute : info.list) {
			for (int i = 0; i < oneRoute.orderlist.size(); i++) {
				oneRoute.orderlist.get(i).preordersperson = mOthersUserid;
				if (i == 0) {
					oneRoute.orderlist.get(i).showRouteCard = true;
				} else {
					oneRoute.orderlist.get(i).showRouteCard = false;
				}
			}
			this.mList.addAll(oneRoute.orderlist);
		}
	}

	@Override
	public void onRefresh() {
		getData(true, false);
	}

	@Override
	public void onLoadMore() {
		// 加载下一页数据
		getData(false, false);
	}

	/**
	 * 刷新列表中每个Item的用户头像及用户昵称(使用当前用户的头像及昵称)
	 */
	public void refreshListviewUserhead() {
		// Every row's head and nickname are overwritten with the current user's. Nothing happens
		// until the adapter exists.
		if (mList != null && adapter != null) {
			for (Product2 product : mList) {
				product.userhead = AppData.currUser.userhead;
				product.usernickname = AppData.currUser.usernickname;
			}
			adapter.notifyDataSetChanged();
		}
	}

}
