/*
 * Shows the current user's fans as a paged pull-to-refresh list and lets the user follow or
 * unfollow each fan from their row. A refresh reloads page one and replaces the rows, while
 * load-more fetches the page after the last one returned and appends it. Each fetch reports
 * loading, loaded, empty or network-failure states through bgHandler, but only when it is a
 * refresh. Follow changes made here are pushed to the parent fragment's attuser pager. That pager
 * calls syncWithOppsite to push its own changes back, so the shared OtherUser rows stay in step
 * across both lists.
 */
package com.minedor.susugo.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.ViewOthersActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.fragment.MyFragment;
import com.minedor.susugo.model.AttUserInfos;
import com.minedor.susugo.model.OtherUser;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.view.NetworkImageView;
import com.minedor.susugo.view.XListView;
import com.android.volley.Request;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers onLoad, which builds a SimpleDateFormat with the default pattern and
 * locale.
 */
@SuppressLint("SimpleDateFormat")
public class MyFansPager extends BasePager implements XListView.IXListViewListener {
	private XListView xlvMyfans;
	private List<OtherUser> mList = new ArrayList<OtherUser>();

	/**
	 * Total pages as reported by the last successful response; load-more is disabled once curPage
	 * reaches it.
	 */
	private int pageCount;
	/**
	 * Last page number the server returned, counted from 1; load-more asks for curPage + 1.
	 */
	private int curPage;
	private MyFragment mFragment;
	/**
	 * Created on the first successful load and only notified after that, so it stays null until
	 * data arrives.
	 */
	private BaseAdapter adapter;

	public MyFansPager(Context context, MyFragment parentFragement) {
		super(context);
		mFragment = parentFragement;
	}

	@Override
	public void initView() {
		View view = View.inflate(mContext, R.layout.page_myfans_mycenter, null);
		xlvMyfans = (XListView) view.findViewById(R.id.xlv_myfans);
		xlvMyfans.setXListViewListener(this);

		xlvMyfans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int postion, long id) {
				// With no fans the adapter still shows one placeholder row, so a click on it must
				// not index into mList.
				if (mList == null || mList.isEmpty())
					return;
				// The clicked position is one higher than the mList index, so one is subtracted;
				// the first row maps to mList.get(0).
				String userid = mList.get(postion - 1).attuserid;
				if (AppData.temp3 == null) {
					AppData.temp3 = new ArrayList<>();
				}
				// Every click appends both of the parent fragment's pagers to the shared
				// AppData.temp3 list before the other user's page opens.
				AppData.temp3.add(mFragment.getMyFansPager());
				AppData.temp3.add(mFragment.getAttuserPager());

				Intent intent = new Intent(mContext, ViewOthersActivity.class);
				intent.putExtra("userid", userid);
				mContext.startActivity(intent);
			}
		});

		xlvMyfans.setPullLoadEnable(true);
		xlvMyfans.setPullRefreshEnable(true);

		// 初始化无网络、无返回数据view
		initBackView(view, mContext.getResources()
				.getString(R.string.msg_no_fans), xlvMyfans);

		mRootView = view;
	}

	@Override
	public void cleanData() {
		if (mList != null) {
			mList.clear();
		}
	}

	@Override
	public void onLoadData() {
		getData(true, true);
	}

	private void getData(final boolean cleanCurInfo, boolean showDialog) {
		// The loading state is posted only for a first load (onLoadData), not for pull gestures,
		// which already show their own indicator.
		if (cleanCurInfo && showDialog) {
			bgHandler.sendEmptyMessage(IS_LOADING);
		}

		// 根据cleanCurInfo来判断是进行加载更多还是刷新操作
		int tempPage = 0;
		// For example, with curPage 2 a refresh requests page 1 and a load-more requests page 3.
		if (cleanCurInfo) {// 刷新
			tempPage = 1;
		} else {// 加载更多
			tempPage = curPage + 1;
		}

		JSONObject json = new JSONObject();
		try {
			json.put("userid", AppData.currUser.userid);
			json.put("curPage", "" + tempPage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = URLUtil.createURL(AppData.FIND_FANS_BYID, json);
		NetworkUtil.loadDataWithError(Request.Method.POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if (isSuccess) {
					Gson gson = new Gson();
					AttUserInfos info = gson.fromJson(Result,
							AttUserInfos.class);
					// Focus flags are derived before the rows are added, so the adapter never
					// binds a row whose state is still unset.
					setIsNowFocused(info.followlist);

					// Rows are cleared only after a successful refresh, so a failed refresh keeps
					// the old list on screen.
					if (cleanCurInfo) {
						mList.clear();
					}
					mList.addAll(info.followlist);
					curPage = info.curPage;// 1,2,3...
					pageCount = info.pageCount;

					if (adapter == null) {
						adapter = new MyAdapter();
						xlvMyfans.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}

					// Load-more is re-enabled or disabled from the new page counts before the pull
					// animations are stopped.
					setXlvLoadMoreEnable();
					onLoad();

					// Empty or loaded states follow a refresh only; an empty load-more page leaves
					// the current state as it is.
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
					onLoad();
					if (cleanCurInfo) {
						bgHandler.sendEmptyMessage(BAD_NET);
					}
				}
			}
		});
	}

	/**
	 * A row counts as followed only when attuseridnum is exactly "1"; a null or any other value
	 * means not followed. The mutual flag follow is "1" only when attuseridbynum is also "1", and
	 * "0" otherwise.
	 */
	private void setIsNowFocused(List<OtherUser> followlist) {
		for (OtherUser info : followlist) {
			// 当前是否关注用户
			if ("1".equals(info.attuseridnum)) {
				info.isNowFocusd = true;
			} else {
				info.isNowFocusd = false;
			}

			// 是否互相关注
			if ("1".equals(info.attuseridnum) && "1".equals(info.attuseridbynum)) {
				info.follow = "1";// 1表示互相关注
			} else {
				info.follow = "0";
			}
		}
	}

	private void setXlvLoadMoreEnable() {
		// For example, curPage 3 with pageCount 3 hides load-more, and curPage 2 with pageCount 3
		// keeps it on.
		if (curPage >= pageCount) {
			xlvMyfans.setPullLoadEnable(false);
		} else {
			xlvMyfans.setPullLoadEnable(true);
		}
	}

	/**
	 * Stops both pull animations, because the same callback ends refreshes and load-mores, then
	 * stamps the current time as the refresh time.
	 */
	private void onLoad() {
		xlvMyfans.stopRefresh();
		xlvMyfans.stopLoadMore();
		xlvMyfans.setRefreshTime(new SimpleDateFormat().format(new Date()));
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
			// Reports one row when mList is empty, so getView can draw the no-fans placeholder in
			// place of an empty list.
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
			View view = null;
			if (mList.size() == 0) {
				view = getBlankTextView(R.string.msg_no_fans);
			} else {
				view = convertView;
				ViewHolder holder = null;
				final OtherUser info = mList.get(position);
				// A recycled view that has no holder tag is inflated again rather than cast to
				// ViewHolder.
				if (view == null || view.getTag() == null) {
					view = View.inflate(mContext,
							R.layout.list_item_myfans_mycenter, null);
					holder = new ViewHolder();
					holder.niv_userhead = (NetworkImageView) view
							.findViewById(R.id.niv_userhead);
					holder.tv_usernick = (TextView) view
							.findViewById(R.id.tv_usernick);
					holder.iv_currState = (ImageView) view
							.findViewById(R.id.iv_currState);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}
				holder.niv_userhead.setDefaultImageResId(R.drawable.ic_login_portrait);
				holder.niv_userhead.setErrorImageResId(R.drawable.ic_login_portrait);
				// Prefixing with an empty string turns a null userhead into the text "null" rather
				// than passing null.
				holder.niv_userhead.setImageUrl("" + info.userhead,
						NetworkUtil.getImageLoader());
				
				holder.tv_usernick.setText(info.usernickname);

				if (!info.isNowFocusd) {
					holder.iv_currState
							.setImageResource(R.drawable.icon_attuser_nofocused);
				} else {
					holder.iv_currState
							.setImageResource(R.drawable.icon_attuser_eachfocused);
				}

				// The listener is set again on every bind, so a recycled row acts on its current
				// OtherUser and not on an earlier one.
				holder.iv_currState.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 取消关注
						if (info.isNowFocusd) {
							cancelFocus(AppData.currUser.userid,
									info.attuserid, info);
						} else {
							// 添加关注
							addFocus(AppData.currUser.userid, info.attuserid,
									info);
						}
					}
				});

			}
			return view;
		}
	}

	class ViewHolder {
		NetworkImageView niv_userhead;
		TextView tv_usernick;
		ImageView iv_currState;
	}

	/**
	 * 添加关注
	 * 
	 * @param userIdNum
	 * @param userIdByNum
	 * @param info
	 */
	private void addFocus(String userIdNum, String userIdByNum,
			final OtherUser info) {
		JSONObject json = new JSONObject();
		try {
			json.put("attuserid", userIdNum);
			json.put("attuseridby", userIdByNum);
			json.put("userSessionID", AppData.userSessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = URLUtil.createURL(AppData.INSERT_ATTENTION, json);
		NetworkUtil.loadDataWithError(Request.Method.POST, url, new NetworkUtil.NetCallback() {

			@Override
			public void getResult(boolean isSuccess, String Result) {
				if (isSuccess) {
					try {
						Toast.makeText(mContext, R.string.msg_add_focus_ok,
								Toast.LENGTH_SHORT).show();
						AppData.attuserCountAdd();
						info.isNowFocusd = true;
						adapter.notifyDataSetChanged();
						mFragment.getAttuserPager().syncWithOppsite(true, info,
								true);
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
						Toast.makeText(mContext, R.string.data_error,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(mContext, R.string.net_error,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 【取消关注】
	 * 
	 * @param userIdNum
	 * @param userIdByNum
	 * @param info
	 */
	private void cancelFocus(String userIdNum, String userIdByNum,
			final OtherUser info) {
		JSONObject json = new JSONObject();
		try {
			json.put("attuserid", userIdNum);
			json.put("attuseridby", userIdByNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = URLUtil.createURL(AppData.REMOVE_ATTENTION, json);
		NetworkUtil.loadDataWithError(Request.Method.POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if (isSuccess) {
					try {
						Toast.makeText(mContext, R.string.msg_cancel_focus_ok,
								Toast.LENGTH_SHORT).show();
						AppData.attuserCountMinus();
						info.isNowFocusd = false;
						adapter.notifyDataSetChanged();
						mFragment.getAttuserPager().syncWithOppsite(false,
								info, true);
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
						Toast.makeText(mContext, R.string.data_error,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(mContext, R.string.net_error,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 与关注页面的pager同步数据
	 * 
	 * @param isAddAttention
	 * @param infoInAttuserPager
	 */
	public void syncWithOppsite(boolean isAddAttention,
			OtherUser infoInAttuserPager) {
		if (isAddAttention) {
			syncWithOppsiteAdd(infoInAttuserPager);
		} else {
			syncWithOppsiteCancel(infoInAttuserPager);// 取消关注
		}
	}

	private void syncWithOppsiteAdd(OtherUser infoInAttuserPager) {
		// 添加关注
		for (OtherUser info : mList) {
			// Only the first matching row is updated; the loop breaks after it.
			if (info.attuserid.equals(infoInAttuserPager.attuseridby)
					&& info.attuseridby.equals(infoInAttuserPager.attuserid)) {
				info.isNowFocusd = true;
				break;
			}
		}
		// The adapter can still be null if this pager has not loaded yet; the flag change then
		// shows on first bind.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void syncWithOppsiteCancel(OtherUser infoInAttuserPager) {
		// 取消关注
		for (OtherUser info : mList) {
			if (info.attuserid.equals(infoInAttuserPager.attuseridby)
					&& info.attuseridby.equals(infoInAttuserPager.attuserid)) {
				info.isNowFocusd = false;
				break;
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
