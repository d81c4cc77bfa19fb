/*
 * Shows the current user's flower log as a paged pull-to-refresh list. onLoadData, onRefresh and
 * onLoadMore all go through getData, which posts the user id and a page number, parses the reply
 * with Gson, fills mList and records curPage and pageCount. Only a full reload drives the base
 * class's loading, empty and retry views; refresh and load-more just update the list and stop its
 * indicators. MyAdapter reads mList directly, so rows follow whatever getData last stored.
 */
package com.minedor.susugo.pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.FlowerLog;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.view.XListView;
import com.android.volley.Request;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowerLogPager extends BasePager implements XListView.IXListViewListener {
	class ViewHolder {
		public TextView tv_buyer;
		public TextView tv_count;
		public TextView tv_date;
	}

	private XListView xlv_flowerlog;
	private BaseAdapter adapter;
	private int curPage;
	private int pageCount;

	private List<FlowerLog.OneFlowerLog> mList = new ArrayList<FlowerLog.OneFlowerLog>();

	public FlowerLogPager(Context context) {
		super(context);
	}

	@Override
	public void initView() {
		View view = View.inflate(mContext, R.layout.page_flower_log, null);
		xlv_flowerlog = (XListView) view.findViewById(R.id.xlv_flowerlog);
		xlv_flowerlog.setXListViewListener(this);
		xlv_flowerlog.setPullLoadEnable(true);
		xlv_flowerlog.setPullRefreshEnable(true);

		// Registers the list as the content view that bgHandler shows or hides.
		initBackView(view, mContext.getResources().getString(
				R.string.msg_no_flower_log), xlv_flowerlog);
		mRootView = view;
	}

	@Override
	public void onLoadData() {
		getData(true, true);
	}

	private void getData(final boolean cleanCurInfo, boolean isLoadingOrRefresh) {
		// Only the first load (true, true) shows the loading view; a pull-to-refresh (true, false)
		// keeps the current rows visible while it reloads.
		if (cleanCurInfo && isLoadingOrRefresh) {
			bgHandler.sendEmptyMessage(IS_LOADING);
		}

		int targetPage = 1;
		// A reload restarts at page 1; load-more asks for the page after the last one received,
		// e.g. curPage 2 requests page 3.
		if (cleanCurInfo) {
			targetPage = 1;
		} else {
			targetPage = curPage + 1;
		}

		// 获取响应
		JSONObject json = new JSONObject();
		try {
			json.put("userid", AppData.currUser.userid);
			json.put("curPage", targetPage + "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = URLUtil
				.createURL(
						AppData.FLOWER_LOG,
						json);

		NetworkUtil.loadDataWithError(Request.Method.POST, url, new NetworkUtil.NetCallback() {

			@Override
			public void getResult(boolean isSuccess, String Result) {
				if (isSuccess) {
					Gson gson = new Gson();
					FlowerLog flowerLog = gson.fromJson(Result, FlowerLog.class);
					// A full reload replaces the rows, while a later page is appended to them.
					if (cleanCurInfo) {
						mList.clear();
					}
					mList.addAll(flowerLog.flowerloglist);
					curPage = flowerLog.curPage;
					pageCount = flowerLog.pageCount;
					// The adapter is created on the first successful reply and only notified on
					// later ones.
					if (adapter == null) {
						adapter = new MyAdapter();
						xlv_flowerlog.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					setXlvLoadMoreEnable();

					onLoad();

					// The state view changes only on a full reload; a reply with no rows switches
					// to NO_DATA, where MyAdapter's blank row takes over.
					if (cleanCurInfo) {
						// 如果数据为空,获取完毕之后要显示 文字提醒
						if (mList.size() != 0) {
							bgHandler.sendEmptyMessage(LOAD_OVER);
						} else {
							bgHandler.sendEmptyMessage(NO_DATA);
						}
					}
				} else {
					Toast.makeText(mContext, R.string.net_error,
							Toast.LENGTH_SHORT).show();
					onLoad();
					if (cleanCurInfo) {
						//显示重新加载view
						bgHandler.sendEmptyMessage(BAD_NET);
					}
				}
			}
		});
	}

	private void setXlvLoadMoreEnable() {
		// E.g. after page 3 of 3 pull-to-load is switched off; a later reload turns it back on
		// once curPage is below pageCount again.
		if (curPage >= pageCount) {
			// 不让加载更多
			xlv_flowerlog.setPullLoadEnable(false);
		} else {
			xlv_flowerlog.setPullLoadEnable(true);
		}
	}

	/**
	 * Stops both indicators whichever one started, then stamps the refresh time using the default
	 * locale's date format.
	 */
	private void onLoad() {
		xlv_flowerlog.stopRefresh();
		xlv_flowerlog.stopLoadMore();
		xlv_flowerlog.setRefreshTime(new SimpleDateFormat().format(new Date()));
	}

	@Override
	public void onRefresh() {
		getData(true, false);
	}

	@Override
	public void onLoadMore() {
		getData(false, false);
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// An empty list still reports one row so getView can show the blank message instead of
			// an empty list.
			return mList.size() == 0 ? 1 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (mList.size() == 0) {
				view = getBlankTextView(R.string.msg_no_flower_log);
			} else {
				FlowerLog.OneFlowerLog info = mList.get(position);
				ViewHolder vh;
				// Rows are reused only when they carry a ViewHolder tag; the blank text view has
				// none, so it is never taken as a data row.
				if (convertView != null && convertView.getTag() != null) {
					view = convertView;
					vh = (ViewHolder) view.getTag();
				} else {
					view = View.inflate(mContext,
							R.layout.list_item_flowerlog_mycenter, null);
					vh = new ViewHolder();
					vh.tv_buyer = (TextView) view.findViewById(R.id.tv_buyer);
					vh.tv_count = (TextView) view.findViewById(R.id.tv_count);
					vh.tv_date = (TextView) view.findViewById(R.id.tv_date);
					view.setTag(vh);
				}

				vh.tv_buyer.setText(info.buyernickname);
				vh.tv_count.setText(String.format(mContext.getResources().getString(R.string.flower_count2), info.flowerqty));
				// Keeps only the date part of the server timestamp; if parsing fails the date text
				// is left as it was, which for a reused row is the previous item's date.
				try {
					vh.tv_date
							.setText(new SimpleDateFormat("yyyy-MM-dd")
									.format(new SimpleDateFormat(
											"yyyy-MM-dd hh:mm:ss.S")
											.parse(info.flowerlogdate)));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			return view;
		}
	}

	@Override
	public void cleanData() {
		// Only empties the backing list; the adapter is not notified here, so the rows on screen
		// change at the next notify or reload.
		if (mList != null) {
			mList.clear();
		}
	}
}
