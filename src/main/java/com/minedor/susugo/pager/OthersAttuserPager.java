/*
 * Lists the users the signed-in user follows, page by page, and lets each row's state icon follow
 * or unfollow that user. getData fills mList from the server and stores curPage and pageCount,
 * which decide whether pull-up loading stays on. addFocus and cancelFocus flip a row's isNowFocusd
 * flag once the server reports success, then pass the row to the fans pager reached through
 * mFragment; syncWithOppsite is the reverse path, applying follow changes made in that fans pager
 * to mList. The adapter reads mList directly, so each change is followed by notifyDataSetChanged
 * when an adapter exists.
 */
package com.minedor.susugo.pager;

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

public class OthersAttuserPager extends BasePager implements XListView.IXListViewListener{

	private XListView xlvAttusers;
	/**
	 * Single list shared by the adapter, the click handler and the sync methods; cleared on a
	 * page-1 load and appended to on each reply.
	 */
	private List<OtherUser> mList = new ArrayList<OtherUser>();
	/**
	 * Last page returned by the server, alongside the total page count below; both stay 0 until
	 * the first reply.
	 */
	private int curPage;
	private int pageCount;
	private BaseAdapter adapter;
	/**
	 * Used only to reach the fans pager so follow changes made here are mirrored there.
	 */
	private MyFragment mFragment;

	public OthersAttuserPager(Context context,MyFragment myFragment) {
		super(context);
		mFragment = myFragment;
	}

	@Override
	public void initView() {
		View view = View.inflate(mContext, R.layout.page_attuser_mycenter, null);
		xlvAttusers = (XListView) view.findViewById(R.id.xlv_attuser);
		xlvAttusers.setXListViewListener(this);
		xlvAttusers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//点击条目，跳转到他人主页
				
				String userid = mList.get(position-1).attuseridby;
				Intent intent = new Intent(mContext,ViewOthersActivity.class);
				intent.putExtra("userid", userid);
				mContext.startActivity(intent);
			}
		});
		xlvAttusers.setPullLoadEnable(true);// 打开上拉显示更多布局
		// Pull-down refresh is off, matching the empty onRefresh; more rows arrive only through
		// load-more.
		xlvAttusers.setPullRefreshEnable(false);
		mRootView = view;
	}

	@Override
	public void onLoadData() {
		getData(true);
	}
	
	/**
	 * 联网请求数据
	 * @param cleanList 是否清空原来的数据
	 */
	private void getData(final boolean cleanList) {
		int targetPage;
		if (cleanList) {
			targetPage = 1;

			// 清空集合中的数据
			mList.clear();
		} else {
			// Example: with curPage 2, load-more requests page 3.
			targetPage = curPage + 1;// 加载更多时，加载下一页数据
		}
		JSONObject json = new JSONObject();

		try {
			// The request uses the signed-in user's id, so the list shows whom that user follows.
			json.put("userid", AppData.currUser.userid);
			json.put("curPage", "" + targetPage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url =URLUtil.createURL(AppData.FIND_ATTUSER_BYID, json);
		NetworkUtil.loadDataWithError(Request.Method.POST,
				url, new NetworkUtil.NetCallback() {

					@Override
					public void getResult(boolean isSuccess, String Result) {
						if (isSuccess) {

							Gson gson = new Gson();
							AttUserInfos attUserInfos = gson.fromJson(Result,AttUserInfos.class);
							
							//初始化为都已关注
							setIsNowFocused(attUserInfos.followlist);
							// Every fetched user is marked focused before being appended, so each
							// new row starts with a focused or mutual icon.
							mList.addAll(attUserInfos.followlist);
							// Both counters are replaced by each reply, whether it is page 1 or a
							// later page.
							curPage = attUserInfos.curPage;
							pageCount = attUserInfos.pageCount;

							if (adapter == null) {
								adapter = new MyAdapter();
								xlvAttusers.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
							
							// Example: curPage 4 with pageCount 4 turns pull-up loading off.
							setXlvLoadMoreEnable();
							
							onLoad();

						} else {
							Toast.makeText(mContext,
									R.string.net_error, Toast.LENGTH_SHORT)
									.show();
							onLoad();
						}
					}
				});

	}
	
	/**
	 * 列出的用户默认都是已关注者
	 * @param followlist
	 */
	private void setIsNowFocused(List<OtherUser> followlist) {
		// Mutates the parsed objects in place; these are the same objects then added to mList.
		for (OtherUser info : followlist) {
			info.isNowFocusd = true;
		}
	}


	private void setXlvLoadMoreEnable() {
		// Also true when both counters are still 0.
		if (curPage>= pageCount) {
			xlvAttusers.setPullLoadEnable(false);//数据加载完成
		} else {
			xlvAttusers.setPullLoadEnable(true);//需要加载数据
		}
	}
	
	private void onLoad() {
		xlvAttusers.stopRefresh();
		xlvAttusers.stopLoadMore();
		xlvAttusers.setRefreshTime(new SimpleDateFormat().format(new Date()));
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		getData(false);
	}
	
	/**
	 * Caches the three row views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		public NetworkImageView niv_userhead;
		public TextView tv_usernick;
		public ImageView iv_currState;
	}
	
	class MyAdapter extends BaseAdapter{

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
			View view;
			ViewHolder vh;
			if (convertView == null) {
				view = View.inflate(mContext, R.layout.list_item_attuser_mycenter, null);
				vh = new ViewHolder();
				vh.niv_userhead = (NetworkImageView) view.findViewById(R.id.niv_userhead);
				vh.tv_usernick = (TextView) view.findViewById(R.id.tv_usernick);
				vh.iv_currState = (ImageView) view.findViewById(R.id.iv_currState);
				view.setTag(vh);
			} else {
				view = convertView;
				vh = (ViewHolder) view.getTag();
			}
			
			vh.niv_userhead.setDefaultImageResId(R.drawable.ic_login_portrait);
			vh.niv_userhead.setErrorImageResId(R.drawable.ic_login_portrait);
			vh.niv_userhead.setImageUrl(""+info.userhead,
					NetworkUtil.getImageLoader());
			vh.tv_usernick.setText(info.usernickname);
			
			// Unfocused rows show the no-focus icon; focused rows show the mutual icon when follow
			// is 1, the one-way icon when follow is 0, and keep the recycled icon for any other
			// value.
			if(!info.isNowFocusd){
				vh.iv_currState.setImageResource(R.drawable.icon_attuser_nofocused);
			}else{
				if("1".equals(info.follow)){
					vh.iv_currState.setImageResource(R.drawable.icon_attuser_eachfocused);
				}else if("0".equals(info.follow)){
					vh.iv_currState.setImageResource(R.drawable.icon_attuser_focused);
				}
			}
			
			// The listener captures this row's info, so the toggle acts on the user currently
			// bound; isNowFocusd decides whether a click unfollows or follows.
			vh.iv_currState.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//在设置状态按钮上是，设置处理用户发起的关注和取消关注
					if(info.isNowFocusd){
						cancelFocus(info.attuserid,info.attuseridby,info);
					}else{
						// Following sends the signed-in user's id as attuserid and this row's
						// attuseridby as the user to follow.
						addFocus(AppData.currUser.userid,info.attuseridby,info);
					}
				}
			});
			
			return view;
		}
		
	}
	
	/**
	 * 添加关注

	 * @param attuserid
	 * @param attuseridby
	 */
	private void addFocus(String attuserid,String attuseridby,final OtherUser info) {
		// Posts both ids and the session id; the row changes only after the server reports
		// success.
		JSONObject json = new JSONObject();
		try {
			json.put("attuserid", attuserid);
			json.put("attuseridby", attuseridby);
			json.put("userSessionID", AppData.userSessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = URLUtil.createURL(AppData.INSERT_ATTENTION, json);
		NetworkUtil.loadDataWithError(Request.Method.POST, url,
				new NetworkUtil.NetCallback() {

					@Override
					public void getResult(boolean isSuccess, String Result) {
						if (isSuccess) {
							try {
								// The flag flips before the fans pager is told, so both lists
								// agree on the new state; a Resources.NotFoundException in this
								// step shows a data-error toast instead.
								info.isNowFocusd = true;
								adapter.notifyDataSetChanged();
								
								//同步界面“我的粉丝”界面中数据变化
								mFragment.getMyFansPager().syncWithOppsite(true,info);

							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
								Toast.makeText(mContext,
										R.string.data_error,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(mContext,
									R.string.net_error, Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
	}
	
	/**
	 * 取消关注
	 * 
	 * @param attuserid
	 * @param attuseridby
	 */
	private void cancelFocus(String attuserid, String attuseridby,final OtherUser info) {

		JSONObject json = new JSONObject();
		try {
			json.put("attuserid", attuserid);
			json.put("attuseridby", attuseridby);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = URLUtil.createURL(AppData.REMOVE_ATTENTION, json);
		NetworkUtil.loadDataWithError(Request.Method.POST, url,
				new NetworkUtil.NetCallback() {

					@Override
					public void getResult(boolean isSuccess, String Result) {
						if (isSuccess) {
							try {
								// The row stays in mList with the unfocused icon, so the user can
								// follow again from the same row.
								info.isNowFocusd = false;
								adapter.notifyDataSetChanged();
								
								//同步界面“我的粉丝”界面中数据变化
								mFragment.getMyFansPager().syncWithOppsite(false,info);

							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
								Toast.makeText(mContext,
										R.string.data_error,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(mContext,
									R.string.net_error, Toast.LENGTH_SHORT)
									.show();
						}
					}
				});

	}
	
	/**
	 * 当“我的粉丝”界面中的关注或取消关注的数据同步过来
	 * @param isAddAttention 在myfanspager里是添加还是取消添加
	 * @param infoInMyFansPager 从myfanspager传进来的数据
	 */
	public void syncWithOppsite(boolean isAddAttention,OtherUser infoInMyFansPager){
		if(isAddAttention){// 同步插入到“我关注的人”数据源
			syncWithOppsiteAdd(infoInMyFansPager);
		}else{// 同步从“我关注的人”数据源移除
			syncWithOppsiteCancel(infoInMyFansPager);
		}
		
	}

	/**
	 * A row here matches when its attuserid equals the incoming attuseridby and its attuseridby
	 * equals the incoming attuserid; example: incoming attuserid B and attuseridby A match a row
	 * with attuserid A and attuseridby B.
	 */
	private void syncWithOppsiteAdd(OtherUser infoInMyFansPager) {
		
		/**
		 * 如果数据源中已经存在了，就不添加到list；若不存在，则直接插入数据源
		 */
		for (OtherUser info : mList) {
			if(info.attuserid.equals(infoInMyFansPager.attuseridby)&&info.attuseridby.equals(infoInMyFansPager.attuserid)){
				// An existing row is only re-flagged as focused, never duplicated.
				info.isNowFocusd=true;
				// The adapter is still null if no page has loaded yet.
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;//已存在，直接返回
			}
		}
		// A new row is appended only when every page is loaded; with pages still to come nothing
		// is added, e.g. curPage 2 of pageCount 3 adds nothing.
		if(curPage>=pageCount){//如果已获取所有数据，则把信息添加进来
			// The new row swaps the incoming ids, sets follow to 1 so the mutual icon shows, and
			// copies the avatar and nickname.
			OtherUser other = new OtherUser();
			other.attuserid = infoInMyFansPager.attuseridby;
			other.attuseridby = infoInMyFansPager.attuserid;
			other.follow="1";//被关注者同样粉丝
			other.isNowFocusd=true;
			
			other.userhead = infoInMyFansPager.userhead;
			other.usernickname = infoInMyFansPager.usernickname;
			mList.add(other);
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	private void syncWithOppsiteCancel(OtherUser infoInMyFansPager) {
		// Only the first matching row is flagged unfocused, and it stays in mList.
		for (OtherUser info : mList) {
			if(info.attuserid.equals(infoInMyFansPager.attuseridby)&&info.attuseridby.equals(infoInMyFansPager.attuserid)){
				info.isNowFocusd=false;
				break;
			}
		}
		// Redraws even when no row matched.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
}
