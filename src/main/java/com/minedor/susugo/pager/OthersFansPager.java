/*
 * Shows a paged list of a user's fans in an XListView and lets the current user follow or unfollow
 * each one from the row's state icon. getData posts the user id and page number, appends the
 * decoded followlist to mList, and stores the server's curPage and pageCount, which then decide
 * whether pull-up loading stays on. Follow and unfollow requests flip the row's isNowFocusd flag,
 * redraw, and push the change to the attention pager reached through mFragment. syncWithOppsite
 * takes the reverse update from there. Pull-down refresh is switched off, so only the first load
 * and load-more fetch data.
 */
package com.minedor.susugo.pager;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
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

public class OthersFansPager extends BasePager implements XListView.IXListViewListener {
	private XListView xlvMyfans;
	// 当前页码
	private int curPage;
	// 总页码
	private int pageCount;
	private BaseAdapter adapter;
	/**
	 * Rows behind the adapter. The list is emptied for a first-page load and appended to on each
	 * successful page, so rows stay in server page order.
	 */
	private List<OtherUser> mList = new ArrayList<OtherUser>();
	/**
	 * Used only to reach the attention pager, so that follow changes made here are mirrored there.
	 */
	private MyFragment mFragment;

	public OthersFansPager(Context context, MyFragment fragment) {
		super(context);
		this.mFragment = fragment;
	}

	@Override
	public void initView() {
		View view = View.inflate(mContext, R.layout.page_myfans_mycenter, null);
		xlvMyfans = (XListView) view.findViewById(R.id.xlv_myfans);
		xlvMyfans.setSelector(R.color.item_selected);
		xlvMyfans.setXListViewListener(this);
		xlvMyfans.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position runs one ahead of the mList index, so position 1 shows the
				// nickname of mList.get(0).
				Toast.makeText(
						mContext,
						"查看此人信息: " + mList.get(position - 1).usernickname,
						Toast.LENGTH_SHORT).show();
			}
		});
		xlvMyfans.setPullLoadEnable(true);
		// Pull-down refresh stays disabled, so data arrives only through onLoadData and
		// onLoadMore.
		xlvMyfans.setPullRefreshEnable(false);
		mRootView = view;
	}

	@Override
	public void onLoadData() {
		getData(true);
	}

	/**
	 * A true cleanCurInfo requests page 1 and empties mList before the request goes out. False
	 * asks for curPage + 1, so a curPage of 2 requests page 3.
	 */
	private void getData(boolean cleanCurInfo) {
		// 加载数据，默认是第一页
		int targetPage;
		if (cleanCurInfo) {
			targetPage = 1;
			mList.clear();
		} else {
			targetPage = curPage + 1;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("userid", AppData.currUser.userid);
			// The page number is sent as a string here.
			json.put("curPage", "" + targetPage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = URLUtil.createURL(
				AppData.FIND_FANS_BYID,
				json);
		NetworkUtil.loadDataWithError(Request.Method.POST, url,
				new NetworkUtil.NetCallback() {
					@Override
					public void getResult(boolean isSuccess, String Result) {
						if (isSuccess) {
							Gson gson = new Gson();
							AttUserInfos attUserInfos = gson.fromJson(Result,
									AttUserInfos.class);
							// Flags are set before the rows are added, so the adapter draws the
							// right icon on the first bind.
							setIsNowFocused(attUserInfos.followlist);
							mList.addAll(attUserInfos.followlist);
							// Paging state comes from the reply, not from targetPage, so later
							// load-more requests follow what the server reports.
							curPage = attUserInfos.curPage; // 当前页面
							pageCount = attUserInfos.pageCount; // 总页面
							// The adapter is created on the first successful reply only. Later
							// replies just notify it.
							if (adapter == null) {
								adapter = new MyAdapter();
								xlvMyfans.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
							setXlvLoadMoreEnable();
							// onLoad runs in both branches, so the list's loading indicator stops
							// even after a network error.
							onLoad();
						} else {
							Toast.makeText(mContext, R.string.net_error,
									Toast.LENGTH_SHORT).show();
							onLoad();
						}
					}
				});
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mList.size();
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
			final OtherUser info = mList.get(position);
			View view = null;
			ViewHolder holder = null;
			// Rows are inflated once and then reused through the ViewHolder kept as the view's
			// tag. Every field is set again below because a reused view still shows the previous
			// row.
			if (convertView == null) {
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
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			// 加载网络图片
			holder.niv_userhead.setDefaultImageResId(R.drawable.ic_login_portrait);
			holder.niv_userhead.setErrorImageResId(R.drawable.ic_login_portrait);
			holder.niv_userhead.setImageUrl(info.userhead + "",
					NetworkUtil.getImageLoader());

			holder.tv_usernick.setText(info.usernickname);
			if (!info.isNowFocusd) {
				holder.iv_currState
						.setImageResource(R.drawable.icon_attuser_nofocused);
			} else {
				holder.iv_currState
						.setImageResource(R.drawable.icon_attuser_eachfocused);
			}
			// The listener is replaced on each bind so it captures the OtherUser now shown. The
			// flag is read at click time to choose between cancel and add.
			holder.iv_currState.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (info.isNowFocusd) {
						cancelFocus(AppData.currUser.userid, info.attuserid,
								info);
					} else {
						addFocus(AppData.currUser.userid, info.attuserid, info);
					}
				}
			});
			return view;
		}

	}

	class ViewHolder {
		public ImageView iv_currState;
		public NetworkImageView niv_userhead;
		public TextView tv_usernick;
	}

	// 设置当前用户是否关注了此用户
	private void setIsNowFocused(List<OtherUser> followlist) {
		// Only the string "1" counts as followed. Any other value, including null, gives false.
		for (OtherUser otherUser : followlist) {
			if ("1".equals(otherUser.follow)) {
				otherUser.isNowFocusd = true; // 关注了此用户
			} else {
				otherUser.isNowFocusd = false; // 未关注此用户
			}
		}
	}

	// 设置上拉加载更多的开启与关闭
	private void setXlvLoadMoreEnable() {
		// For example, curPage 2 with pageCount 3 keeps load-more on, while curPage 3 of 3 turns
		// it off.
		if (curPage >= pageCount) {
			xlvMyfans.setPullLoadEnable(false); // 关闭上拉加载更多
		} else {
			xlvMyfans.setPullLoadEnable(true); // 开启上拉加载更多
		}
	}

	// 刷新数据及设置上拉加载与上拉刷新控件的状态
	private void onLoad() {
		// Both stop calls run whichever gesture started the load. The refresh time uses the
		// default SimpleDateFormat pattern.
		xlvMyfans.stopRefresh();
		xlvMyfans.stopLoadMore();
		xlvMyfans.setRefreshTime(new SimpleDateFormat().format(new Date()));
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		getData(false);
	}

	// 添加关注
	private void addFocus(String attuserid, String attuseridby,
			final OtherUser info) {
		// As called from getView, attuserid is the current user and attuseridby is the fan being
		// followed. This request also carries the session id, which cancelFocus does not send.
		JSONObject json = new JSONObject();
		try {
			json.put("attuserid", attuserid);
			json.put("attuseridby", attuseridby);
			json.put("userSessionID", AppData.userSessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = URLUtil.createURL(
				AppData.INSERT_ATTENTION,
				json);
		NetworkUtil.loadDataWithError(Request.Method.POST, url,
				new NetworkUtil.NetCallback() {
					@Override
					public void getResult(boolean isSuccess, String Result) {
						if (isSuccess) {
							try {
								// The row object is changed in place, so both this adapter and the
								// attention pager see the new flag.
								info.isNowFocusd = true;
								adapter.notifyDataSetChanged();
								// 同步关注页面的值
								mFragment.getAttuserPager().syncWithOppsite(
										true, info, false);
							} catch (Resources.NotFoundException e) {
								// If the sync throws Resources.NotFoundException, the flag stays
								// set and a data-error toast is shown.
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

	// 取消关注
	private void cancelFocus(String attuserid, String attuseridby,
			final OtherUser info) {
		JSONObject json = new JSONObject();
		try {
			json.put("attuserid", attuserid);
			json.put("attuseridby", attuseridby);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = URLUtil.createURL(
				AppData.REMOVE_ATTENTION,
				json);
		NetworkUtil.loadDataWithError(Request.Method.POST, url,
				new NetworkUtil.NetCallback() {
					@Override
					public void getResult(boolean isSuccess, String Result) {
						if (isSuccess) {
							try {
								// Same in-place update and sync as addFocus, with the flag cleared
								// and false passed on.
								info.isNowFocusd = false;
								adapter.notifyDataSetChanged();
								// 同步关注页面的值
								mFragment.getAttuserPager().syncWithOppsite(
										false, info, false);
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
	 * 同步OthersFansPager页面的相应数据 发生情形：在关注页面关注或取消关注了一个用户
	 * 
	 * @param isAddAttention
	 *            是否添加关注
	 * @param infoInAttuserPager
	 *            关注页面中的点击关注或取消关注的用户Info
	 */
	public void syncWithOppsite(boolean isAddAttention,
			OtherUser infoInAttuserPager) {
		if (isAddAttention) {
			syncWithOppsiteAdd(infoInAttuserPager);
		} else {
			syncWithOppsiteCancel(infoInAttuserPager);
		}
	}

	/**
	 * 添加了一个关注，在OthersFansPager中找到对应的user,将其user.isNowFocusd置为true
	 * 
	 * @param infoInAttuserPager
	 */
	private void syncWithOppsiteAdd(OtherUser infoInAttuserPager) {
		// 在OthersFansPager中找到对应的user,将其user.isNowFocusd置为true
		for (OtherUser otherUser : mList) {
			// Ids are matched crosswise. A row matches when its attuserid equals the given user's
			// attuseridby and its attuseridby equals the given attuserid, which is the same pair
			// seen from the other side. Only the first match is changed.
			if (otherUser.attuserid.equals(infoInAttuserPager.attuseridby)) {
				if (otherUser.attuseridby.equals(infoInAttuserPager.attuserid)) {
					otherUser.isNowFocusd = true; // 置为已关注
					break;
				}
			}
		}
		// A sync can arrive before this pager's first successful load, while the adapter is still
		// null. The flag in mList is updated even then.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * 取消了一个关注，在OthersFansPager中找到对应的user,将其user.isNowFocusd置为false
	 * 
	 * @param infoInAttuserPager
	 */
	private void syncWithOppsiteCancel(OtherUser infoInAttuserPager) {
		// 在OthersFansPager中找到对应的user,将其user.isNowFocusd置为false
		for (OtherUser otherUser : mList) {
			// Same crosswise match as syncWithOppsiteAdd. Input with no match leaves the list
			// unchanged.
			if (otherUser.attuserid.equals(infoInAttuserPager.attuseridby)) {
				if (otherUser.attuseridby.equals(infoInAttuserPager.attuserid)) {
					otherUser.isNowFocusd = false; // 置为取消关注
					break;
				}
			}
		}
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

}
