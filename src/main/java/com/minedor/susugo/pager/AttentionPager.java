/*
 * Shows the products the current user follows in a pull-to-refresh list, fetched page by page from
 * the server. initView must run first, since it builds the list that every later step touches.
 * onLoadData, onRefresh and onLoadMore all go through getData, which posts the user id and page
 * number and, in its callback, either replaces or extends mAttentionInfos. The adapter reads
 * mAttentionInfos directly on each draw, and bgHandler messages switch between the loading, empty
 * and error backgrounds. refreshListviewUserhead patches cached rows after the current user's
 * profile changes.
 */
package com.minedor.susugo.pager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.ProductActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.AttentionInfos;
import com.minedor.susugo.model.Product2;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.view.NetworkImageView;
import com.minedor.susugo.view.XListView;
import com.android.volley.Request;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我关注的商品界面
 *
 */
public class AttentionPager extends BasePager implements XListView.IXListViewListener{
	private XListView xlvProduct;
	private BaseAdapter adapter; // 上面ListView的adapter
	/**
	 * Holds the merged server result and stays null until the first successful load; onLoadMore
	 * reads its curPage, so loading more depends on an earlier first page.
	 */
	private AttentionInfos mAttentionInfos;

	private Handler mHandler = new Handler();

	public AttentionPager(Context context) {
		super(context);
	}

	@Override
	public void initView() {
		
		View view = View.inflate(mContext, R.layout.page_attention_mycenter, null);
		xlvProduct = (XListView) view.findViewById(R.id.xlv_attention);
		xlvProduct.setXListViewListener(this);
		xlvProduct.setPullLoadEnable(true);
		xlvProduct.setPullRefreshEnable(true);
		initBackView(view, mContext.getResources().getString(R.string.msg_no_attention),xlvProduct);
		
		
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

		// Only the first load shows the full-screen waiting background; pull-to-refresh also
		// starts from page one but passes false, so the list stays visible while it spins.
		if (cleanCurInfo && isLoadingOrRefresh) {
			// 显示背景(等待)
			bgHandler.sendEmptyMessage(IS_LOADING);
		}
		// 计算curPage
		int targetPage = 1; // 要加载数据页编号
		if (!cleanCurInfo) {
			// The next page is one past the last page received, e.g. curPage 2 requests "3"; the
			// number is sent as a string.
			targetPage = mAttentionInfos.curPage + 1;
		}
		// 准备参数
		JSONObject json = new JSONObject();
		try {
			json.put("userid", AppData.currUser.userid);  //用户ID
			json.put("curPage", "" + targetPage); // 加载页
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// URL地址
		String url = URLUtil.createURL(AppData.PRODUCT_ATTENTIONED_BY_USER,json);
		// 开始加载

		NetworkUtil.loadDataWithError(
				Request.Method.POST, url,
				new NetworkUtil.NetCallback() {
					@Override
					public void getResult(boolean isSuccess, String Result) {
						if (isSuccess) {
							Gson gson = new Gson();
							// A first-page result replaces all rows, while a later page only
							// updates the paging counters and appends its attentlist to the
							// existing one.
							if(cleanCurInfo){//刷新或第一次加载
								//解析数据
								mAttentionInfos = gson.fromJson(
										Result, AttentionInfos.class);
							}else{//加载更多，
								AttentionInfos info = gson.fromJson(
										Result, AttentionInfos.class);
								//数据拼接
								mAttentionInfos.curPage = info.curPage;
								mAttentionInfos.pageCount = info.pageCount;
								mAttentionInfos.attentlist.addAll(info.attentlist);
							}
							

							// 显示到界面
							if (adapter == null) {
								// The adapter is created once, on the first successful response,
								// and is only notified after that, because it reads
								// mAttentionInfos itself.
								adapter = new MyAdapter();
								xlvProduct.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
							// Load-more is re-evaluated from the new counters before the refresh
							// and load-more spinners are stopped.
							setXlvLoadMoreEnable();
							onLoad();

							// 背景
							if (cleanCurInfo) { // 关闭背景
								// The background choice only matters for page one: an empty list
								// there shows the no-data background instead of hiding it.
								if (mAttentionInfos.attentlist.size() != 0) {
									bgHandler.sendEmptyMessage(LOAD_OVER); // 隐藏背景
								} else {
									bgHandler.sendEmptyMessage(NO_DATA); // 空数据背景
								}
							}

						} else {
							// On failure the existing rows are kept; only a first-page request
							// switches to the bad-network background.
							Toast.makeText(mContext, R.string.net_error,
									Toast.LENGTH_SHORT).show();
							// 刷新界面
							onLoad();
							// 背景(出错)
							if (cleanCurInfo)
								bgHandler.sendEmptyMessage(BAD_NET);
						}
					}
				});
	}

	/*
	 * 设置上拉加载更多是否有效
	 */
	private void setXlvLoadMoreEnable() {
		// Disables pulling for more once the last page is reached, e.g. curPage 3 of pageCount 3;
		// a curPage above pageCount is treated the same.
		if (mAttentionInfos.curPage >= mAttentionInfos.pageCount) {
			xlvProduct.setPullLoadEnable(false);
		} else {
			xlvProduct.setPullLoadEnable(true);
		}
	}
	/**
	 * 上拉加载更多，下拉刷新完成
	 */
	private void onLoad() {
		xlvProduct.stopRefresh();
		xlvProduct.stopLoadMore();
		// The refresh label uses SimpleDateFormat's default pattern for the device locale.
		xlvProduct.setRefreshTime(new SimpleDateFormat().format(new Date()));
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

	
	
	public class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reports one row for an empty list so that getView can show the blank message instead
			// of nothing.
			if(mAttentionInfos.attentlist.size()==0){
				return 1; //空数据时显示一个空白
			}
			return mAttentionInfos.attentlist.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// With no products the single row is a blank text view with no ViewHolder tag, which
			// is why the reuse check below also tests getTag.
			if(mAttentionInfos.attentlist.size()==0){ //空商品时，显示空白文本
				view = getBlankTextView(R.string.msg_no_attention);
				
			}else{
				//取出每组数据
				final Product2 product = mAttentionInfos.attentlist.get(position);

				ViewHolder vh;
	
				if (convertView != null && convertView.getTag() != null) {
					view = convertView;
					vh = (ViewHolder) view.getTag();
				} else {
					view = View.inflate(mContext, R.layout.list_item_attention_mycenter, null);
					vh = new ViewHolder();
					
					vh.imgUserHead = (NetworkImageView) view.findViewById(R.id.imgUserHead);
					vh.txtNickName = (TextView) view.findViewById(R.id.txtNickName);
					vh.txtLocation = (TextView) view.findViewById(R.id.txtLocation);
					vh.imgProduct = (NetworkImageView) view.findViewById(R.id.imgProduct);
					vh.txtTitle = (TextView) view.findViewById(R.id.txtTitle);
					vh.txtType = (TextView) view.findViewById(R.id.txtType);
					vh.txtPrice = (TextView) view.findViewById(R.id.txtPrice);
					vh.txtCount = (TextView) view.findViewById(R.id.txtCount);
					
					view.setTag(vh);
				}
				vh.imgUserHead.setDefaultImageResId(R.drawable.ic_login_portrait);
				vh.imgUserHead.setErrorImageResId(R.drawable.ic_login_portrait);
				vh.imgUserHead.setImageUrl(product.userhead+"1", NetworkUtil.getImageLoader());
				vh.imgUserHead.setImageUrl(product.userhead+"", NetworkUtil.getImageLoader());
				vh.txtNickName.setText(product.usernickname);
				vh.txtLocation.setText(product.preorderlocation);
				
				vh.imgProduct.setDefaultImageResId(R.drawable.a20141222163104);
				vh.imgProduct.setErrorImageResId(R.drawable.a20141222163104);
				vh.imgProduct.setImageUrl(product.preimgposition + "",
						NetworkUtil.getImageLoader());
				
				vh.txtTitle.setText(product.commoditytitle);

				// The status code picks which quantity and price fields are shown: the booking
				// branch uses commodityhqty and preunitprice, the rush-buy branch uses buyingrqty
				// and buyingunitprice; any other code sets none of the type, count or price views.
				if ("00801".equals(product.preorderstatus)) { // 预约

					vh.txtType.setBackgroundResource(R.drawable.txt_state_book);
					vh.txtType.setText(R.string.product_state_book);
					vh.txtCount.setText(String.format(
							mContext.getString(R.string.book_count3),
							product.commodityhqty)); // 约数
					vh.txtPrice.setText("￥" + product.preunitprice);

				} else if ("00802".equals(product.preorderstatus)) { // 抢购
					
					vh.txtType.setBackgroundResource(R.drawable.txt_state_grab);
					vh.txtType.setText(R.string.product_state_grab);
					vh.txtCount.setText(String.format(
							mContext.getString(R.string.grab_count3),
							product.buyingrqty)); // 约数
					vh.txtPrice.setText("￥" + product.buyingunitprice);
				}

				// 监听ListView某行被点击
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// 进入查看商品界面
						Intent productIntent = new Intent(mContext,
								ProductActivity.class);
						// The product is captured when the row is bound and a new listener is set
						// on every bind, so a recycled row opens the product it currently shows,
						// passed as the "id" extra.
						productIntent.putExtra("id", product.preorderid);
						mContext.startActivity(productIntent);
					}
				});
				
				
			}
			return view;
		}

		

		class ViewHolder {
			public NetworkImageView imgUserHead;
			public TextView txtNickName;
			public TextView txtLocation;
			public NetworkImageView imgProduct;
			public TextView txtTitle;
			public TextView txtType;
			public TextView txtPrice;
			public TextView txtCount;
		}

		

	}
	

	/**
	 * 中心界面切换用户，更新头像以及用户名
	 */
	public void refreshListviewUserhead() {

		// Does nothing until the first load has built both the data and the adapter.
		if (mAttentionInfos!=null && mAttentionInfos.attentlist!=null && adapter!=null) {
			boolean ischange = false;
			// 遍历商品信息
			for (Product2 product : mAttentionInfos.attentlist) {
				// Matches rows whose preordersperson is the current user id and copies the current
				// head and nickname into them; the list is redrawn only if at least one row
				// changed.
				if (product.preordersperson.equals(AppData.currUser.userid)) { //是自己的才刷新
					product.userhead = AppData.currUser.userhead;
					product.usernickname = AppData.currUser.usernickname;
					ischange = true;
				}
			}
			if (ischange) {
				adapter.notifyDataSetChanged();
			}
		}
	}

}
