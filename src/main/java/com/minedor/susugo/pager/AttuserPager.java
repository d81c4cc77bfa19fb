/*
 * Shows the users the current user follows, loaded page by page into a pull-to-refresh list, and
 * lets each row follow or unfollow that user. getData posts the user and session ids, sets each
 * row's display state with setIsNowFocused, and appends to mList, with paging tracked in curPage
 * and pageCount. Follow changes go to the server through addFocus or cancelFocus and are then
 * pushed to the fans pager obtained from the owning MyFragment. That pager in turn calls
 * syncWithOppsite here, so both lists stay in step without reloading. Tapping a row opens the
 * other user's page.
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

/**
 * 我的粉丝-关注界面
 *
 */
public class AttuserPager extends BasePager implements XListView.IXListViewListener{
	private XListView xlvAttusers;
	private BaseAdapter adapter; // 上面ListView的adapter
	/**
	 * Rows in display order. The list is created up front so the adapter and the sync methods can
	 * read it before any load, and it is only cleared, never reassigned.
	 */
	private List<OtherUser> mList = new ArrayList<OtherUser>();
	/**
	 * Both counters come from the last successful response and stay 0 until then.
	 */
	private int curPage; // 当前页
	private int pageCount; // 总页数
	private MyFragment mFragment;
	
	
	public AttuserPager(Context context,MyFragment fragment) {
		super(context);
		mFragment = fragment;
	}

	@Override
	public void initView() {
		
		View view = View.inflate(mContext, R.layout.page_attuser_mycenter, null);
		xlvAttusers = (XListView) view.findViewById(R.id.xlv_attuser);
		xlvAttusers.setXListViewListener(this);
		xlvAttusers.setOnItemClickListener(new AdapterView.OnItemClickListener() {  // 去他人界面
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// 未初始化时不允许操作
				if(mList==null || mList.isEmpty()){
					// This check also ignores taps on the single blank row shown for an empty
					// list.
					return;
				}
				
				// The list position is one higher than the mList index, so position 1 maps to
				// mList[0].
				String userid = mList.get(position-1).attuseridby;
				
				// Each tap appends both pagers of the fragment to the shared AppData.temp3 list,
				// creating the list on first use.
				if(AppData.temp3==null){
					AppData.temp3 = new ArrayList<>();
				}
				AppData.temp3.add(mFragment.getMyFansPager());
				AppData.temp3.add(mFragment.getAttuserPager());
				
				Intent intent = new Intent(mContext,ViewOthersActivity.class);
				intent.putExtra("userid", userid);
				mContext.startActivity(intent);
			}
		});
		xlvAttusers.setPullLoadEnable(true);
		xlvAttusers.setPullRefreshEnable(true);
		initBackView(view, mContext.getResources().getString(R.string.msg_no_attuser),xlvAttusers);
		
		
		mRootView = view;
	}

	
	
	/**
	 * 初始化数据
	 */
	@Override
	public void onLoadData(){
		getData(true,true);
	}
	/**
	 * 加载第一页或下一页商品信息
	 * @param cleanCurInfo
	 * @param isLoadingOrRefresh
	 */
	private void getData(final boolean cleanCurInfo,final boolean isLoadingOrRefresh) {

		// Only the initial load shows the waiting background; pull-to-refresh passes false and
		// keeps the list visible.
		if (cleanCurInfo && isLoadingOrRefresh) {
			// 显示背景(等待)
			bgHandler.sendEmptyMessage(IS_LOADING);
		}
		// 计算curPage
		int targetPage = 1; // 要加载数据页编号
		if (!cleanCurInfo) {
			// Requests one page past the last one received, e.g. curPage 1 asks for "2".
			targetPage = curPage + 1;
		}
		// 准备参数
		JSONObject json = new JSONObject();
		try {
			json.put("userid", AppData.currUser.userid);  //用户ID
			json.put("meuserid", AppData.currUser.userid);  //自己ID
			json.put("curPage", "" + targetPage); // 加载页
			json.put("userSessionID", AppData.userSessionId);//需要验证
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// URL地址
		String url = URLUtil.createURL(AppData.FIND_ATTUSER_BYID,json);
		// 开始加载
		NetworkUtil.loadDataWithError(
				Request.Method.POST, url,
				new NetworkUtil.NetCallback() {
					@Override
					public void getResult(boolean isSuccess, String Result) {
						if (isSuccess) {
							// Flags are set on the new page before it joins mList, so every row
							// the adapter sees already has isNowFocusd and follow filled in.
							Gson gson = new Gson();
							//解析数据
							
							AttUserInfos attUserInfos = gson.fromJson(
									Result, AttUserInfos.class);
							
							// 求双方是否都关注
							setIsNowFocused(attUserInfos.followlist);
							
							// 本次展示数据
							if (cleanCurInfo) { // 刷新
								// A refresh drops all old rows first, while load-more keeps them
								// and appends.
								mList.clear();
							}
							mList.addAll(attUserInfos.followlist);
							// 设置参数
							curPage = attUserInfos.curPage;
							pageCount = attUserInfos.pageCount;
							
							// 显示到界面
							if (adapter == null) {
								adapter = new MyAdapter();
								xlvAttusers.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
							setXlvLoadMoreEnable();
							onLoad();

							// 背景
							if (cleanCurInfo) { // 关闭背景
								// The background is updated only for page-one requests, since
								// load-more keeps whatever is already shown.
								if (mList.size() != 0) {
									bgHandler.sendEmptyMessage(LOAD_OVER); // 隐藏背景
								} else {
									bgHandler.sendEmptyMessage(NO_DATA); // 空数据背景
								}
							}

						} else {
							Toast.makeText(mContext, R.string.net_error,
									Toast.LENGTH_SHORT).show();
							onLoad();
							// 背景(出错)
							if (cleanCurInfo)
								bgHandler.sendEmptyMessage(BAD_NET);
						}
					}
				});
	}
	
	/**
	 * 求双方是否都互相关注
	 * @param followlist
	 */
	private void setIsNowFocused(List<OtherUser> followlist) {

		// For each row, attuseridnum "1" sets isNowFocusd, and follow becomes "1" only when
		// attuseridbynum is also "1". For example, values 1 and 0 give a focused row with follow
		// "0", and any value other than "1" counts as not set.
		for (OtherUser info : followlist) {
			if("1".equals(info.attuseridnum)){
				info.isNowFocusd = true;
			}else{
				info.isNowFocusd = false;
			}
			// 互相关注
			if("1".equals(info.attuseridnum) && "1".equals(info.attuseridbynum)){
				info.follow = "1";  
			}else{
				info.follow = "0";
			}
		}
	}
	
	/*
	 * 设置上拉加载更多是否有效
	 */
	private void setXlvLoadMoreEnable() {
		// Load-more is turned off once curPage reaches or passes pageCount, e.g. page 2 of 2.
		if (curPage >= pageCount) {
			xlvAttusers.setPullLoadEnable(false);
		} else {
			xlvAttusers.setPullLoadEnable(true);
		}
	}
	/**
	 * 上拉加载更多，下拉刷新完成
	 */
	private void onLoad() {
		xlvAttusers.stopRefresh();
		xlvAttusers.stopLoadMore();
		xlvAttusers.setRefreshTime(new SimpleDateFormat().format(new Date()));
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		getData(true,false);
	}

	/**
	 * 上拉加载
	 */
	@Override
	public void onLoadMore() {
		getData(false,false);
	}

	
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if(mList.size() == 0){
				// One placeholder row keeps the blank message visible when nothing is loaded.
				return 1;	// 没有数据时显示一条空文本
			}
			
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
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view;
			// The blank row carries no ViewHolder tag, so a later bind inflates a fresh item
			// layout rather than casting it.
			if(mList.size() == 0){
				view = getBlankTextView(R.string.msg_no_attuser);
			}else{
				final OtherUser info = mList.get(position);
				
				ViewHolder holder;
				
				// 加载布局
				if(convertView!=null && convertView.getTag()!=null){
					view = convertView;
					holder = (ViewHolder) view.getTag();
				}else{
					view = View.inflate(mContext, R.layout.list_item_attuser_mycenter, null);
					holder = new ViewHolder();
					
					holder.niv_userhead = (NetworkImageView) view.findViewById(R.id.niv_userhead);
					holder.tv_usernick = (TextView) view.findViewById(R.id.tv_usernick);
					holder.iv_currState = (ImageView) view.findViewById(R.id.iv_currState);
					
					view.setTag(holder);
				}
				
				
				// 显示数据
				// 头像
				holder.niv_userhead.setDefaultImageResId(R.drawable.ic_login_portrait);
				holder.niv_userhead.setErrorImageResId(R.drawable.ic_login_portrait);
				holder.niv_userhead.setImageUrl(info.userhead + "", NetworkUtil.getImageLoader());
				// 用户昵称
				holder.tv_usernick.setText(info.usernickname);
				// 现在是否关注
				if(!info.isNowFocusd){ // 否
					// 右上角"+"号
					holder.iv_currState.setImageResource(R.drawable.icon_attuser_nofocused);
				}else if("1".equals(info.follow)){ // 互相关注
					// Reached only for focused rows: follow "1" shows the mutual icon and "0" the
					// one-way icon. An unfocused row got the plus icon above, and any other follow
					// value leaves the icon the view last had.
					holder.iv_currState.setImageResource(R.drawable.icon_attuser_eachfocused);
				}else if("0".equals(info.follow)){
					holder.iv_currState.setImageResource(R.drawable.icon_attuser_focused);
				}
				
				// 关注状态改变
				holder.iv_currState.setOnClickListener(new View.OnClickListener() {
					
					// The listener is replaced on each bind so it acts on the OtherUser this row
					// shows now; it reads isNowFocusd at click time, so the same button toggles
					// between follow and unfollow.
					@Override
					public void onClick(View v) {
						
						// 现在"已关注"或"互相关注"
						if(info.isNowFocusd){   
							// Unfollow passes the row's own attuserid, while follow passes the
							// current user's id as the follower.
							cancelFocus(info.attuserid, info.attuseridby,info);
						}else{
							// 现在"+"号
							addFocus(AppData.currUser.userid, info.attuseridby,info);
						}
					}
				});
				
			}
			
			return view;
		}

		class ViewHolder {
			public NetworkImageView niv_userhead;
			public TextView tv_usernick;
			public ImageView iv_currState;
		}
	}
	
	/**
	 * 加关注
	 * @param attuserid 当前用户ID
	 * @param attuseridby 被关注用户ID
	 * @param info 
	 */
	private void addFocus(final String attuserid,final String attuseridby, final OtherUser info) {

		// 准备参数
		JSONObject json = new JSONObject();
		try {
			json.put("attuserid", attuserid);
			json.put("attuseridby", attuseridby);  
			json.put("userSessionID", AppData.userSessionId); //需要验证
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// URL地址
		String url = URLUtil.createURL(AppData.INSERT_ATTENTION,json);
		// 开始加载
		NetworkUtil.loadDataWithError(
				Request.Method.POST, url,
				new NetworkUtil.NetCallback() {
					@Override
					public void getResult(boolean isSuccess, String Result) {
						if (isSuccess) {
							
							// The local count, the row flag and the fans pager are updated only
							// after the server reports success. follow is left as it was, so the
							// icon returns to mutual or one-way according to its earlier value.
							try {
								Toast.makeText(
										mContext,
										R.string.msg_add_focus_ok,
										Toast.LENGTH_SHORT).show();

								// 更新
								AppData.attuserCountAdd();
								info.isNowFocusd = true;
								// Redraws the list, then hands the changed row to the fans pager's
								// syncWithOppsite with the add flag set.
								adapter.notifyDataSetChanged();

								// 刷新原始数据
								mFragment.getMyFansPager().syncWithOppsite(true,info);
								
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
								Toast.makeText(
										mContext,
										R.string.data_error,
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
	 * 已关注或互相关注的用户 取消关注
	 * @param attuserid 当前用户ID
	 * @param attuseridby 被关注用户ID
	 * @param info 
	 */
	private void cancelFocus(String attuserid,String attuseridby,final OtherUser info) {

		// 准备参数
		JSONObject json = new JSONObject();
		try {
			json.put("attuserid", attuserid);
			json.put("attuseridby", attuseridby);  
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// URL地址
		String url = URLUtil.createURL(AppData.REMOVE_ATTENTION,json);
		// 开始加载
		NetworkUtil.loadDataWithError(
				Request.Method.POST, url,
				new NetworkUtil.NetCallback() {
					@Override
					public void getResult(boolean isSuccess, String Result) {
						if (isSuccess) {
							try {
								Toast.makeText(
										mContext,
										R.string.msg_cancel_focus_ok,
										Toast.LENGTH_SHORT).show();
								
								// 更新
								AppData.attuserCountMinus(); // 关注人数-1
								// Only the row flag is cleared; the icon then shows the plus sign
								// whatever follow holds.
								info.isNowFocusd = false;
								adapter.notifyDataSetChanged();

								// 刷新原始数据
								mFragment.getMyFansPager().syncWithOppsite(false, info);
								
							} catch (Resources.NotFoundException e) {
								e.printStackTrace();
								Toast.makeText(
										mContext,
										R.string.data_error,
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
	 * 和粉丝页面信息同步
	 * @param fromMyFansPager  是否是从我的粉丝界面调用，因双方关注关系的不同一时间还没更新
	 * @param isAddAttention 是否是增加(否为去掉关注)
	 * @param infoInMyFansPager 对方信息
	 */
	public void syncWithOppsite(boolean isAddAttention, OtherUser infoInMyFansPager,boolean fromMyFansPager) {

		// The fromMyFansPager flag only reaches the add path; cancelling ignores it.
		if(isAddAttention){
			syncWithOppsiteAdd(infoInMyFansPager,fromMyFansPager);
		}else{
			syncWithOppsiteCancel(infoInMyFansPager);
		}
	}
	
	/**
	 * 和粉丝页面信息同步增加关注
	 * @param infoInMyFansPager
	 * @param fromMyFansPager 
	 */
	private void syncWithOppsiteAdd(OtherUser infoInMyFansPager,boolean fromMyFansPager){

		// 已加载数据中是否有这个用户，有则修改状态
		for (OtherUser other : mList) {
			// A fans-pager record points the other way, so a row matches on the swapped pair: its
			// attuserid equals the other record's attuseridby, and its attuseridby equals the
			// other record's attuserid.
			if (other.attuserid.equals(infoInMyFansPager.attuseridby)
					&& other.attuseridby.equals(infoInMyFansPager.attuserid)) {
				other.isNowFocusd = true;

				// 刷新界面
				if (adapter != null)
					adapter.notifyDataSetChanged();
				// The first match ends the method, so no duplicate row is appended.
				return;
			}
		}

		// 数据没加载完，不能插入数据
		if(curPage < pageCount){
			// A missing row may still sit on a page that has not been loaded yet, so nothing is
			// inserted until the last page is in. For example, curPage 1 of pageCount 3 returns
			// here, and the row arrives with a later load-more.
			return; // 数据未全部加载完
		}
		
		// 都没有则新增(注意参数对方参数仍是新关注者)
		OtherUser info = new OtherUser(); 
		// The new row copies the swapped ids, the head and the nickname; follow is copied, then
		// forced to "1" when the change came from the fans pager.
		info.attuserid = infoInMyFansPager.attuseridby;
		info.attuseridby = infoInMyFansPager.attuserid;
		info.follow = infoInMyFansPager.follow;
		if(fromMyFansPager){
			info.follow = "1";
		}
		info.isNowFocusd = true; // 修改为手动关注
		info.userhead = infoInMyFansPager.userhead;
		info.usernickname = infoInMyFansPager.usernickname;

		// Appended after all loaded rows.
		mList.add(info);
		// 刷新界面
		if (adapter != null)
			adapter.notifyDataSetChanged();

	}
	
	/**
	 * 和粉丝页面信息同步取消关注
	 * @param infoInMyFansPager
	 */
	private void syncWithOppsiteCancel(OtherUser infoInMyFansPager){
		// 已加载数据中是否有这个用户，有则修改状态
		for (OtherUser other : mList) {
			if (other.attuserid.equals(infoInMyFansPager.attuseridby)
					&& other.attuseridby.equals(infoInMyFansPager.attuserid)) {
				// Only the first matching row is cleared. Unlike the add path, no row is ever
				// inserted or removed, and the list is redrawn even when nothing matched.
				other.isNowFocusd = false; 
				break;
			}
		}

		// 刷新界面
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	
	/**
	 * 切换账号(即退出登录)时清除数据
	 */
	@Override
	public void cleanData() {
		// Only the rows are cleared; curPage and pageCount keep their last values until the next
		// load.
		if(mList!=null)
			mList.clear();
	}
	
}
