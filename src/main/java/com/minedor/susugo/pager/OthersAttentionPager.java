/*
 * Shows, in a pull-to-refresh list, the products followed by the user whose id is passed to the
 * constructor, fetched from the server page by page. onLoadData, onRefresh and onLoadMore all lead
 * into getData, which posts that user id and a target page and, on reply, either replaces
 * mAttentionInfos or appends the new page to it. mAttentionInfos is the state shared by the
 * adapter, the load-more switch and refreshListviewUserhead, so the adapter is created only after
 * the first successful reply. refreshListviewUserhead rewrites cached avatar and nickname entries
 * that belong to the signed-in user.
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

public class OthersAttentionPager extends BasePager implements XListView.IXListViewListener{

	private XListView xlvProduct;
	/**
	 * Holds every page loaded so far; it is null until the first successful reply, so
	 * getData(false, ...) must not run before then.
	 */
	private AttentionInfos mAttentionInfos;
	/**
	 * Created on the first successful reply and reused afterwards; refreshListviewUserhead checks
	 * it for null before notifying.
	 */
	private BaseAdapter adapter;
	private Handler mHandler = new Handler();
	/**
	 * Sent as the userid request parameter, so the list belongs to this user rather than the
	 * signed-in one.
	 */
	private String mOthersUserid;

	public OthersAttentionPager(Context context,String othersuserid) {
		super(context);
		mOthersUserid = othersuserid;
	}

	@Override
	public void initView() {
		// 加载xml文件
		View view = View.inflate(mContext, R.layout.page_attention_view_others, null);

		xlvProduct = (XListView) view.findViewById(R.id.xlv_attention);
		xlvProduct.setXListViewListener(this);
		xlvProduct.setPullLoadEnable(true);
		xlvProduct.setPullRefreshEnable(true);

		mRootView = view;
		
		//设置背景图片
		initBackView(view, mContext.getResources().getString(R.string.msg_no_attention_other), xlvProduct);
	}

	@Override
	public void onLoadData() {
		// Only this call passes both flags true, which is the one case that posts IS_LOADING;
		// onRefresh passes false as the second flag so the list stays visible while page 1
		// reloads.
		getData(true, true);
	}

	// 联网请求数据
	private void getData(final boolean cleanCurInfo,boolean isLoadingOrRefresh) {
		// 如果是第一次加载数据
		if (cleanCurInfo && isLoadingOrRefresh) {
			bgHandler.sendEmptyMessage(IS_LOADING);
		}
		int targetPage;
		if (cleanCurInfo) {
			targetPage = 1;
		} else {
			// Example: after pages 1 and 2 are loaded curPage is 2, so load-more asks for page 3;
			// this relies on mAttentionInfos already holding a reply.
			targetPage = mAttentionInfos.curPage + 1;// 加载更多时，加载下一页数据
		}
		JSONObject json = new JSONObject();

		try {
			json.put("userid", mOthersUserid);
			// The page number is sent as a string, not a JSON number.
			json.put("curPage", "" + targetPage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url =URLUtil.createURL(AppData.PRODUCT_ATTENTIONED_BY_USER, json);
		NetworkUtil.loadDataWithError(Request.Method.POST,
				url, new NetworkUtil.NetCallback() {

					@Override
					public void getResult(boolean isSuccess, String Result) {
						if (isSuccess) {

							Gson gson = new Gson();

							if (cleanCurInfo) {
								// A page-1 load swaps the whole object, dropping earlier pages.
								mAttentionInfos = gson.fromJson(Result,
										AttentionInfos.class);
							} else {
								AttentionInfos info = gson.fromJson(Result,
										AttentionInfos.class);
								// Appending keeps the existing object and adopts only the new page
								// counters, so the adapter, which reads mAttentionInfos on every
								// call, sees the merged rows.
								mAttentionInfos.curPage = info.curPage;
								mAttentionInfos.pageCount = info.pageCount;
								mAttentionInfos.attentlist.addAll(info.attentlist);
							}

							if (adapter == null) {
								adapter = new MyAdapter();
								xlvProduct.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
							// Must run after mAttentionInfos is updated, since it compares the new
							// curPage with pageCount.
							setXlvLoadMoreEnable();
							// 数据加载完成后，停止刷新和加载更多，显示刷新时间
							onLoad();

							// Empty or filled state messages are posted only for a page-1 load; an
							// empty load-more page changes nothing here.
							if (cleanCurInfo) {
								if (mAttentionInfos.attentlist.size()==0) {
									// 切换“请去逛逛”提示文字
									bgHandler.sendEmptyMessage(NO_DATA);
								} else {
									// 切换显示listview
									bgHandler.sendEmptyMessage(LOAD_OVER);
								}
							}

						} else {
							Toast.makeText(mContext,
									R.string.net_error, Toast.LENGTH_SHORT)
									.show();
							onLoad();
							// A failed load-more keeps the rows already shown; only a failed
							// page-1 load switches to the network-error state.
							if (cleanCurInfo) {
								// 网络错误，显示错误提示
								bgHandler.sendEmptyMessage(BAD_NET);
							}
						}
					}
				});

	}
	
	private void setXlvLoadMoreEnable() {
		// Example: curPage 3 with pageCount 3 turns pull-up loading off, while curPage 2 of 3
		// keeps it on; a pageCount of 0 also turns it off.
		if (mAttentionInfos.curPage>= mAttentionInfos.pageCount) {
			xlvProduct.setPullLoadEnable(false);//数据加载完成
		} else {
			xlvProduct.setPullLoadEnable(true);//需要加载数据
		}
	}
	
	private void onLoad() {
		xlvProduct.stopRefresh();
		xlvProduct.stopLoadMore();
		// SimpleDateFormat with no pattern formats in the default locale's short date-time style.
		xlvProduct.setRefreshTime(new SimpleDateFormat().format(new Date()));
	}

	@Override
	public void onRefresh() {
		getData(true,false);
	}

	@Override
	public void onLoadMore() {
		getData(false,false);
	}
	
	public class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// With no rows the count is 1, so getView fills that single row with the no-attention
			// text instead of leaving the list blank.
			return mAttentionInfos.attentlist
					.size() == 0 ? 1 : mAttentionInfos.attentlist.size();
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
			if (mAttentionInfos.attentlist.size() == 0) {//显示“请去逛逛”提示文字
				view = getBlankTextView(R.string.msg_no_attention_other);
			}else{//显示有数据的view
				final Product2 product = mAttentionInfos.attentlist.get(position);
				ViewHolder vh = null;
				// Only a recycled view carrying a ViewHolder tag is reused; any other view gets a
				// freshly inflated row.
				if (convertView != null && convertView.getTag() != null) {
					view = convertView;
					vh = (ViewHolder) view.getTag();
				} else {
					view = View.inflate(mContext,R.layout.list_item_attention_mycenter, null);
					vh = new ViewHolder();
					vh.imgUserHead = (NetworkImageView) view.findViewById(R.id.imgUserHead);
					vh.txtNickName = (TextView) view.findViewById(R.id.txtNickName);
					vh.txtLocation = (TextView) view.findViewById(R.id.txtLocation);
					vh.imgProduct = (NetworkImageView)view.findViewById(R.id.imgProduct);
					vh.txtTitle = (TextView) view.findViewById(R.id.txtTitle);
					vh.txtType = (TextView) view.findViewById(R.id.txtType);
					vh.txtPrice = (TextView) view.findViewById(R.id.txtPrice);
					vh.txtCount = (TextView) view.findViewById(R.id.txtCount);
					view.setTag(vh);
				}
				vh.imgUserHead.setDefaultImageResId(R.drawable.ic_login_portrait);
				vh.imgUserHead.setErrorImageResId(R.drawable.ic_login_portrait);
				// Concatenating with an empty string turns a null URL into the text null instead
				// of passing null.
				vh.imgUserHead.setImageUrl(""+product.userhead,
						NetworkUtil.getImageLoader());
				vh.txtNickName.setText(product.usernickname);
				vh.txtLocation.setText(product.preorderlocation);
				vh.imgProduct.setDefaultImageResId(R.drawable.a20141222163104);
				vh.imgProduct.setErrorImageResId(R.drawable.a20141222163104);
				vh.imgProduct.setImageUrl(""+product.preimgposition,
						NetworkUtil.getImageLoader());
				vh.txtTitle.setText(product.commoditytitle);
				// Status 00801 fills the row from the preorder price and quantity fields, 00802
				// from the buying price and quantity; any other status leaves these three views as
				// previously set.
				if("00801".equals(product.preorderstatus)){
					vh.txtType.setBackgroundResource(R.drawable.txt_state_book);
					vh.txtType.setText(R.string.product_state_book);
					vh.txtCount.setText(String.format(mContext.getString(R.string.book_count3),product.commodityhqty));
					vh.txtPrice.setText("\uffe5"+product.preunitprice);
				}else if("00802".equals(product.preorderstatus)){
					vh.txtType.setBackgroundResource(R.drawable.txt_state_grab);
					vh.txtType.setText(R.string.product_state_grab);
					vh.txtCount.setText(String.format(mContext.getString(R.string.grab_count3),product.buyingrqty));
					vh.txtPrice.setText("\uffe5"+product.buyingunitprice);
				}
				
				// 设置点击事件
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent productIntent = new Intent(mContext,
								ProductActivity.class);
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
	 * 如果关注人有更改头像和昵称，则修改数据源中的数据
	 */
	public void refreshListviewUserhead(){
		// Does nothing until both the data and the adapter exist, which is before the first
		// successful load.
		if(mAttentionInfos!=null&&mAttentionInfos.attentlist!=null&&adapter!=null){
			boolean ischange = false;
			for (Product2 product: mAttentionInfos.attentlist) {
				// Matches entries whose preordersperson is the signed-in user's id and copies that
				// user's current avatar and nickname into them.
				if(product.preordersperson.equals(AppData.currUser.userid)){
					product.userhead = AppData.currUser.userhead;
					product.usernickname = AppData.currUser.usernickname;
					ischange = true;
				}
			}
			
			// The list is redrawn only when at least one entry was changed.
			if(ischange){
				adapter.notifyDataSetChanged();
			}
		}
	}
}
