/*
 * Shows the signed-in user's own products as a paged list with pull-to-refresh, and lets the user
 * edit, publish, convert, take down or delete each product through popups. getData posts the user
 * id and a page number. dealWithData flattens the returned routes into mList and records the
 * paging state, and MyAdapter draws mList with a route header on the first product of each route.
 * Each row's buttons get a BtnOnClickListener whose actions depend on the product's status code.
 * An action either opens PublishProductActivity for a result, or shows a confirmation popup that
 * posts a request and then calls the inherited refreshData. Most dialogs share the popWindow
 * field, so only the most recently built one can be dismissed through it.
 */
package com.minedor.susugo.pager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.BaseActivity;
import com.minedor.susugo.activity.MainActivity;
import com.minedor.susugo.activity.ProductActivity;
import com.minedor.susugo.activity.PublishProductActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.MyProductInfos;
import com.minedor.susugo.model.OneRoute;
import com.minedor.susugo.model.Product2;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.view.MyPopWindow;
import com.minedor.susugo.view.NetworkImageView;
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

/**
 * 商家-->我的产品页面
 */
public class MyProductPager extends BasePager implements View.OnClickListener, XListView.IXListViewListener {

	private static final String TAG="MyProductPager";
	/**
	 * Overwritten on every getView call with the row being bound. Click handlers do not read it;
	 * they get their product through BtnOnClickListener or a method argument.
	 */
	Product2 product;
	private XListView lvProducts;
	private BaseAdapter adapter;
	private LinearLayout ll_content;
	/**
	 * Flat list of all loaded products across all routes and pages. A page-one load clears it, and
	 * a next-page load appends to it.
	 */
	private List<Product2> mList=new ArrayList<Product2>();
	/**
	 * Copied from the server response in dealWithData. It is the page the next onLoadMore builds
	 * on: with curPage 2, the next request asks for page 3.
	 */
	private int curPage;//当前已经加载到第几?
	/**
	 * Total page count reported by the server. setXlvLoadMoreEnable compares it with curPage.
	 */
	private int pageCount;//总数
	/**
	 * Shared by showPublishDialog, showPopWindow and showDeleteProductPopwin. Each new dialog
	 * replaces the previous reference, and onClick dismisses whichever one was built last.
	 */
	private MyPopWindow popWindow;
	/**
	 * Kept apart from popWindow, so a take-down confirmation does not replace the reference used
	 * by the other dialogs.
	 */
	private MyPopWindow undercarriagePopwin;
	/**
	 * Starts at -1, so the first non-zero firstVisibleItem always counts as scrolling down.
	 */
	private int curFistVisibleItem=-1;//当前第一个可见的item，记录的是当前第一个item是不是数据
	public MyProductPager(Context context) {
		super(context);
	}

	@Override
	public void initView() {
		View view=View.inflate(mContext, R.layout.page_myproduct_mycenter, null);
		ll_content=(LinearLayout) view.findViewById(R.id.ll_content);
		lvProducts=(XListView) view.findViewById(R.id.lv_myproduct);
		// This pager receives onRefresh and onLoadMore, so both pulls go through getData.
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
				// Position 0 is skipped. In the downward case the list index is firstVisibleItem -
				// 1, so the position seems to count one row ahead of mList.
				if(!mList.isEmpty()){
					if(firstVisibleItem!=0){//首先第一个不能是listview 的头或脚或者头
						if(firstVisibleItem>curFistVisibleItem){//向下滑动
							if(mList.get(firstVisibleItem-1).showRouteCard){
								curFistVisibleItem=firstVisibleItem;
							}
						}else if(firstVisibleItem<curFistVisibleItem){//向上滑动
							if(mList.get(firstVisibleItem).showRouteCard){
								curFistVisibleItem=firstVisibleItem;
							}
						}
					}
				}
			}
		});
		// Sets up the shared empty, loading and error views around ll_content. The message used is
		// the no-product text.
		initBackView(view, mContext.getResources().getString(R.string.msg_no_product), ll_content);
		mRootView=view;
	}
	
	
	@Override
	public void onLoadData() {
		/*加载第一页数据*/
		getData(true,true);
	}
	
	/**
	 * 获取我发布的产品
	 */
	private void getData(final boolean cleanCurInfo,boolean isLoadingOrRefresh){
		
		// Only the first load, from onLoadData, shows the full loading state. A pull-to-refresh
		// passes false, so the list stays visible while the pull header animates.
		if(cleanCurInfo&&isLoadingOrRefresh){
			bgHandler.sendEmptyMessage(IS_LOADING);
		}
		int targetPage;
		// Page 1 for a fresh load or a refresh, otherwise the page after the last one received.
		if(cleanCurInfo){///清空当前信息表示从第一页开始
			targetPage=1;
		}else{//不清空，加载下一页
			targetPage=curPage+1;
		}
			
		JSONObject json=new JSONObject();
		try {
			// The same user id is sent under two keys, together with the session id kept in
			// AppData.
			json.put("preordersperson", AppData.currUser.userid);
			json.put("usersid", AppData.currUser.userid);
			json.put("curPage", targetPage);
			json.put("userSessionID", AppData.userSessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url=URLUtil.createURL(AppData.PRODUCT_POSTED_BY_USER,json);
		
		NetworkUtil.loadDataWithError(Request.Method.POST,url,new NetworkUtil.NetCallback() {
			
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if(isSuccess){
					Gson gson=new Gson();
					MyProductInfos info=gson.fromJson(Result, MyProductInfos.class);
					// The list is cleared only once a response has arrived. If the refresh fails,
					// the old rows stay on screen.
					if(cleanCurInfo){/*如果是从第一页开始，先removeall*/
						mList.clear();
					}					
					dealWithData(info);					
					// The adapter is created on the first successful response. Methods that call
					// adapter.notifyDataSetChanged() therefore rely on at least one load having
					// succeeded.
					if (adapter == null) {
						adapter = new MyAdapter();
						lvProducts.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
					setXlvLoadMoreEnable();
					onLoad();
					// Only page-one loads switch the pager between its content, empty and error
					// states. A failed load-more shows only the toast.
					if(cleanCurInfo){
						if(mList.size()!=0){
							//有数据
							bgHandler.sendEmptyMessage(LOAD_OVER);
						}else{
							//无数据
							bgHandler.sendEmptyMessage(NO_DATA);
						}
					}
				}else{
					Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
					onLoad();
					if(cleanCurInfo){
						bgHandler.sendEmptyMessage(BAD_NET);
					}
				}
			}
		});
	}
	
	/**
	 * Turns off pull-to-load once the last page has arrived. For example, curPage 3 and pageCount
	 * 3 disables it; curPage 2 and pageCount 3 keeps it on.
	 */
	private void setXlvLoadMoreEnable(){
		if(curPage>=pageCount){
			lvProducts.setPullLoadEnable(false);
		}else{
			lvProducts.setPullLoadEnable(true);
		}
	}
	/**
	 * Ends both pull animations whatever the result. The refresh time is stamped using
	 * SimpleDateFormat's default locale pattern.
	 */
	public void onLoad() {
		lvProducts.stopRefresh();
		lvProducts.stopLoadMore();
		lvProducts.setRefreshTime(new SimpleDateFormat().format(new Date()));
	}
	
	/**
	 * Flattens each route's orderlist into mList and marks only the first product of each route
	 * for the route header. For example, routes with 3 and 2 products add five items flagged true,
	 * false, false, true, false.
	 */
	private void dealWithData(MyProductInfos info){
		curPage=info.curPage;
		pageCount=info.pageCount;
		
		for(OneRoute route: info.list){
			for(int i=0;i<route.orderlist.size();i++){
				// Each product is stamped with the current user as its owner before it is shown.
				route.orderlist.get(i).preordersperson=AppData.currUser.userid;
				if(i==0){
					route.orderlist.get(i).showRouteCard=true;
				}else{
					route.orderlist.get(i).showRouteCard=false;
				}
			}
			mList.addAll(route.orderlist);
		}
		((BaseActivity)mContext).closeProgressBar();
	}
	
	/**
	 * 状态为“未发布”的产品选择发布方式
	 * @param preorderid
	 */
	private void showPublishDialog(final String preorderid,Product2 product){
		View view=View.inflate(mContext, R.layout.view_popwindow_select_to_publish, null);
		// Dismisses any open dialog before popWindow is reassigned. Once the field points at the
		// new window, the old one can no longer be dismissed through it.
		if (popWindow != null && popWindow.isShowing()) {
			popWindow.dismiss();
		}
		
		View bg=view.findViewById(R.id.bg);
		View functionView=view.findViewById(R.id.ll_bg2);
		popWindow = new MyPopWindow((Activity) mContext, view, bg, functionView, MyPopWindow.PLACE_CENTER);
		
		View btn_presell=view.findViewById(R.id.btn_presell);
		View btn_currsell=view.findViewById(R.id.btn_currsell);
		View fl_bg=view.findViewById(R.id.fl_bg);
		View ll_bg2=view.findViewById(R.id.ll_bg2);
		
		//截流产品与留存产品只能现货发布
		if(product.preorderway.equals("01802")||product.preorderway.equals("01803")){
			btn_presell.setEnabled(false);
		}
		
		View.OnClickListener click=new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				// Tapping the backdrop closes the dialog. ll_bg2 is given the same listener but
				// hits the default case, so taps inside the panel are consumed there and do not
				// close it.
				case R.id.fl_bg://点击popwindow范围意外的部分
					popWindow.dismiss();
					break;
				case R.id.btn_presell://预售发布			
					Intent intent=new Intent(mContext,PublishProductActivity.class);
					intent.putExtra("preorderid", preorderid);
					intent.putExtra("preorderstatus", "00801");
					intent.putExtra("from", 2);
					intent.putExtra("preorderway", product.preorderway);
					((Activity) mContext).startActivityForResult(intent, MainActivity.REQUEST_CODE_EDIT_PRODUCTS);
					popWindow.dismiss();
					break;
				case R.id.btn_currsell://现货发布
					Intent intent2=new Intent(mContext,PublishProductActivity.class);
					intent2.putExtra("preorderid", preorderid);
					intent2.putExtra("preorderstatus", "00802");
					intent2.putExtra("from", 2);
					intent2.putExtra("preorderway", product.preorderway);	
					((Activity) mContext).startActivityForResult(intent2, MainActivity.REQUEST_CODE_EDIT_PRODUCTS);
					popWindow.dismiss();
					break;
				default:
					break;
				}
			}
		};
		
		btn_presell.setOnClickListener(click);
		btn_currsell.setOnClickListener(click);
		fl_bg.setOnClickListener(click);
		ll_bg2.setOnClickListener(click);
		
		popWindow.showPopupWindow();
	}
	
	/**
	 * 状态为“编辑中”的弹出窗口
	 */
	private void showPopWindow(String preorderid,int position,Product2 product){
		View view = View.inflate(mContext, R.layout.view_popwindow_editproduct_mycenter,null);
		
		View bg = view.findViewById(R.id.bg);
		View functionView = view.findViewById(R.id.ll_ug);
		
		Button btnEdit = (Button) view.findViewById(R.id.btn_edit);
		Button btnDelete = (Button) view.findViewById(R.id.btn_delete);
		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		Button btnPublish = (Button) view.findViewById(R.id.btn_publish);
		
		FrameLayout flbg=(FrameLayout) view.findViewById(R.id.fl_bg);
		LinearLayout llug=(LinearLayout) view.findViewById(R.id.ll_ug);
		
		popWindow = new MyPopWindow((Activity) mContext, view, bg, functionView, MyPopWindow.PLACE_CENTER);
		
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu is dismissed first, because popWindow is about to be replaced by the
				// confirmation dialog.
				if (popWindow != null && popWindow.isShowing()) {
					popWindow.dismiss();
				}
				View view = View.inflate(mContext, R.layout.view_popwindow_cancel_or_not,null);
				
				View bg = view.findViewById(R.id.bg);
				View functionView = view.findViewById(R.id.functionView);
				Button txtOk = (Button) view.findViewById(R.id.txtOk);
				Button txtCancel = (Button) view.findViewById(R.id.txtCancel);
				TextView txtDescription=(TextView) view.findViewById(R.id.txt);
				
				popWindow = new MyPopWindow((Activity) mContext, view, bg, functionView, MyPopWindow.PLACE_CENTER);
				txtDescription.setText(mContext.getResources().getString(R.string.delete_product_or_not));
				txtOk.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						popWindow.dismiss();
						/*删除弹出窗口*///全网删除产品
						deleteProduct(preorderid);
					}
					
					// Posts the product id to the CANCEL_ORDER endpoint. On success it closes the
					// dialog again and reloads through refreshData.
					private void deleteProduct(String preorderid){
						JSONObject json = new JSONObject();
						try {
							json.put("preorderid", preorderid);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String url=URLUtil.createURL(AppData.CANCEL_ORDER, json);
						System.out.println(url);
						NetworkUtil.loadDataWithError(Request.Method.POST, url, new NetworkUtil.NetCallback() {
							@Override
							public void getResult(boolean isSuccess, String Result) {
								if (isSuccess) {
									popWindow.dismiss();
									refreshData();
									adapter.notifyDataSetChanged();
								} else {
									Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				});
				txtCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						popWindow.dismiss();
					}
				});
				popWindow.showPopupWindow();
			}
		});

		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 将当前产品传到PublishProductActivity
				popWindow.dismiss();			
				Intent intent=new Intent(mContext,PublishProductActivity.class);
				intent.putExtra("preorderid", preorderid);
				intent.putExtra("preorderstatus", "00805");
				intent.putExtra("from", 2);
				intent.putExtra("preorderway", product.preorderway);
				((Activity) mContext).startActivityForResult(intent, MainActivity.REQUEST_CODE_EDIT_PRODUCTS);
			}
		});

		btnPublish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The publish dialog dismisses this menu itself, because it closes any popWindow
				// still showing.
				showPublishDialog(preorderid,product);
			}
		});

		btnCancel.setOnClickListener(this);
		popWindow.showPopupWindow();
		
		flbg.setOnClickListener(this);
		llug.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Handles cancel and backdrop taps from showPopWindow. A tap on the panel matches no case,
		// so it is swallowed.
		switch (v.getId()) {
		case R.id.fl_bg:
		case R.id.btn_cancel:
			popWindow.dismiss();
			break;
		}
	}
	
	
	/**
	 * 用来绑定listview
	 */
	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// An empty list still yields one row, so the no-product placeholder shows inside the
			// list and the pull header stays usable.
			return mList.size()==0?1:mList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId are not used here; getView reads mList by position directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		/**
		 * Cached child views of one product row. preorderid is refreshed on every bind, so the row
		 * click always opens the product now shown.
		 */
		class ViewHolder{
			public String preorderid;/*订单的id号*/
			public LinearLayout topLayout;
			public TextView tv_date;
			public TextView tv_duration;
			public TextView tv_travelType;
			public RelativeLayout rl_itembody;
			public NetworkImageView iv_userhead;
			public TextView tv_usernickname;
			public NetworkImageView imgProduct;
			public TextView txtTitle;
			public TextView txtType;
			public TextView txtPrice;
			public TextView txtCount;
			public TextView txtCountry;
			public Button btn_left;//编辑按钮
			public Button btn_middle;//发布按钮
			public Button btn_right;//删除按钮
			public ImageView iv_edit;//编辑
			public Button btn_public;//发布
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view=null;
			if(mList.size()==0){
				view=getBlankTextView(R.string.msg_no_product);/*空页面*/
			}else{
				product = mList.get(position);
				final ViewHolder vh;
				// The blank placeholder view carries no tag. A null tag therefore forces a fresh
				// inflation instead of casting the placeholder to a ViewHolder.
				if (convertView == null|| convertView.getTag()==null) {
					view = View.inflate(mContext, R.layout.list_item_myproduct_mycenter,null);
					vh =new ViewHolder();
					
					vh.topLayout=(LinearLayout) view.findViewById(R.id.topLayout);
					vh.tv_date=(TextView) view.findViewById(R.id.tv_date);
					vh.tv_duration=(TextView) view.findViewById(R.id.tv_duration);
					vh.tv_travelType=(TextView) view.findViewById(R.id.tv_travelType);
					vh.imgProduct=(NetworkImageView) view.findViewById(R.id.imgProduct);
					vh.txtTitle=(TextView) view.findViewById(R.id.txtTitle);
					vh.txtType=(TextView) view.findViewById(R.id.txtType);
					vh.txtPrice=(TextView) view.findViewById(R.id.txtPrice);
					vh.txtCount=(TextView) view.findViewById(R.id.txtCount);
					vh.txtCountry=(TextView) view.findViewById(R.id.txtCountry);
					vh.btn_left=(Button) view.findViewById(R.id.btn_left);
					vh.btn_middle=(Button) view.findViewById(R.id.btn_middle);
					vh.btn_right=(Button) view.findViewById(R.id.btn_right);
					view.setTag(vh);
				}else{
					view=convertView;
					vh=(ViewHolder) view.getTag();
				}
				//非常重要的id
				vh.preorderid=product.preorderid;
				
				// 路线信息
				if(product.showRouteCard){
					// Dates are parsed with the first pattern and shown with the second. The
					// duration counts both end days: an end time exactly 48 hours after the start
					// gives 2 + 1 = 3. If parsing fails, the date and duration keep the text of
					// the recycled row.
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.S");
					SimpleDateFormat sdf2=new SimpleDateFormat("yyyy.MM.dd");
					try {
						Date startDate=sdf.parse(product.preorderstartdate);
						Date endDate=sdf.parse(product.preorderenddate);
						
						long duration=(endDate.getTime()-startDate.getTime())/(1000*3600*24)+1;
						vh.tv_date.setText(sdf2.format(startDate));
						vh.tv_duration.setText(duration+mContext.getString(R.string.last));
					} catch (ParseException e) {
						e.printStackTrace();
					}
									
					/*判断行程类型-预售行程,现货行程,民用行程*/
					if(product.preorderway!=null&&product.preorderway.equals("01801")){
						vh.tv_travelType.setText(mContext.getString(R.string.travel_type11));
						vh.tv_date.setVisibility(View.VISIBLE);
						vh.tv_duration.setVisibility(View.VISIBLE);
					}else if(product.preorderway!=null&&product.preorderway.equals("01802")){
						vh.tv_travelType.setText(mContext.getString(R.string.travel_type22));
						vh.tv_date.setVisibility(View.GONE);
						vh.tv_duration.setVisibility(View.GONE);
					}else if(product.preorderway!=null&&product.preorderway.equals("01803")){
						vh.tv_travelType.setText(mContext.getString(R.string.civil_commodity));
						vh.tv_date.setVisibility(View.GONE);
						vh.tv_duration.setVisibility(View.GONE);
					}
					vh.topLayout.setVisibility(View.VISIBLE);
				}else{
					vh.topLayout.setVisibility(View.GONE);
				}
				
				vh.txtCountry.setText(product.preorderlocation);
				
				System.out.println("getVIew"+product.usernickname);
				// 定义图片请求
				vh.imgProduct.setImageUrl("null",NetworkUtil.getImageLoader());
				vh.imgProduct.setDefaultImageResId(R.drawable.a20141222163104);
				vh.imgProduct.setErrorImageResId(R.drawable.a20141222163104);
				vh.imgProduct.setImageUrl(mList.get(position).imglist[0]+"", NetworkUtil.getImageLoader());
				
				vh.txtTitle.setText(product.commoditytitle);
				// 定义产品状态"预售","现货","编辑中",已下架"00806"
				
				if("00801".equals(product.preorderstatus)){
					vh.txtType.setVisibility(View.VISIBLE);
					vh.txtPrice.setVisibility(View.VISIBLE);
					vh.txtCount.setVisibility(View.VISIBLE);
					vh.txtType.setBackgroundResource(R.drawable.txt_state_book);
					vh.txtType.setText(R.string.product_state_book);
					vh.txtPrice.setText("￥"+product.preunitprice);
					
					vh.btn_left.setVisibility(View.INVISIBLE);
					vh.btn_left.setEnabled(false);
					vh.btn_middle.setVisibility(View.VISIBLE);
					vh.btn_middle.setEnabled(true);
					vh.btn_right.setVisibility(View.VISIBLE);
					vh.btn_right.setEnabled(true);
					
					vh.btn_middle.setText(R.string.change_to_grab);
					vh.btn_right.setTextColor(mContext.getResources().getColor(R.color.main_color));
					vh.btn_right.setBackgroundResource(R.drawable.btn_bg_my_product);
					vh.btn_right.setText(R.string.undercarriage);
				}else if("00802".equals(product.preorderstatus)){
					vh.txtType.setVisibility(View.VISIBLE);
					vh.txtPrice.setVisibility(View.VISIBLE);
					vh.txtCount.setVisibility(View.VISIBLE);
					vh.txtType.setBackgroundResource(R.drawable.txt_state_grab);
					vh.txtType.setText(R.string.product_state_grab);
					vh.txtPrice.setText("￥"+product.buyingunitprice);
					
					vh.btn_left.setVisibility(View.INVISIBLE);
					vh.btn_left.setEnabled(false);
					vh.btn_middle.setVisibility(View.INVISIBLE);
					vh.btn_middle.setEnabled(false);
					vh.btn_right.setVisibility(View.VISIBLE);
					vh.btn_right.setEnabled(true);
					vh.btn_right.setTextColor(mContext.getResources().getColor(R.color.main_color));
					vh.btn_right.setBackgroundResource(R.drawable.btn_bg_my_product);
					vh.btn_right.setText(R.string.undercarriage);
				}else if("00805".equals(product.preorderstatus)){
					vh.txtType.setVisibility(View.VISIBLE);
					vh.txtPrice.setVisibility(View.VISIBLE);
					vh.txtCount.setVisibility(View.VISIBLE);
					vh.txtType.setBackgroundResource(R.drawable.txt_state_unpublish);
					vh.txtType.setText(R.string.product_state_unpublish);
					vh.txtPrice.setText("￥"+product.preunitprice);
					
					vh.btn_left.setVisibility(View.VISIBLE);
					vh.btn_left.setEnabled(true);
					vh.btn_middle.setVisibility(View.VISIBLE);
					vh.btn_middle.setEnabled(true);
					vh.btn_right.setVisibility(View.VISIBLE);
					vh.btn_right.setEnabled(true);
					
					vh.btn_left.setText(R.string.edit);
					vh.btn_middle.setText(R.string.publish);
					vh.btn_right.setTextColor(mContext.getResources().getColor(R.color.main_color));
					vh.btn_right.setBackgroundResource(R.drawable.btn_bg_my_product);
					vh.btn_right.setText(R.string.delete);
				}else if("00806".equals(product.preorderstatus)){
					vh.txtType.setVisibility(View.INVISIBLE);
					vh.txtPrice.setVisibility(View.INVISIBLE);
					vh.txtCount.setVisibility(View.INVISIBLE);
					
					vh.btn_left.setVisibility(View.INVISIBLE);
					vh.btn_left.setEnabled(false);
					vh.btn_middle.setVisibility(View.INVISIBLE);
					vh.btn_middle.setEnabled(false);
					vh.btn_right.setVisibility(View.VISIBLE);
					vh.btn_right.setEnabled(false);
					vh.btn_right.setTextColor(mContext.getResources().getColor(R.color.bg_gray3));
					vh.btn_right.setBackgroundResource(R.drawable.btn_bg_my_product_unenable);
					vh.btn_right.setText(R.string.already_undercarriage);
				}
				
				// Only the statuses "00801" and "00802" make the whole row open ProductActivity.
				if("00801".equals(product.preorderstatus)
						||"00802".equals(product.preorderstatus)){
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String preorderid=((ViewHolder)v.getTag()).preorderid;
							Intent intent=new Intent(mContext,ProductActivity.class);
							intent.putExtra("id", preorderid);
							mContext.startActivity(intent);
						}
					});		
				}else{
					// 复用的item不能保留已发布产品的点击事件
					view.setOnClickListener(null);
				}
				
				// A new listener is built on each bind. It carries this row's status, id and
				// product, so the shared buttons act on the right product after recycling.
				BtnOnClickListener click=new BtnOnClickListener(product.preorderstatus,product.preorderid, product);
				vh.btn_left.setOnClickListener(click);
				vh.btn_middle.setOnClickListener(click);
				vh.btn_right.setOnClickListener(click);
			}
			return view;
		}
	}
	
	/**
	 * One handler for the three row buttons, chosen by view id and by the status captured at bind
	 * time. Left edits "00805"; middle publishes "00805" or converts "00801" to "00802"; right
	 * deletes "00805" or takes down "00801" and "00802".
	 */
	class BtnOnClickListener implements View.OnClickListener{
		String state;
		String preorderid;
		Product2 product;
		public BtnOnClickListener(String state,String preorderid,Product2 product){
			this.state=state;
			this.preorderid=preorderid;
			this.product=product;
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_left:
				//编辑
				if(state.equals("00805")){
					Intent intent=new Intent(mContext,PublishProductActivity.class);
					intent.putExtra("preorderid", preorderid);
					intent.putExtra("preorderstatus", "00805");
					intent.putExtra("from", 2);
					intent.putExtra("preorderway", product.preorderway);
					((Activity) mContext).startActivityForResult(intent, MainActivity.REQUEST_CODE_EDIT_PRODUCTS);
				}
				break;
			case R.id.btn_middle:
				if(state.equals("00805")){
					showPublishDialog(preorderid,product);
				}else if(state.equals("00801")){//预售更改为抢购
					Intent intent=new Intent(mContext,PublishProductActivity.class);
					intent.putExtra("preorderid", preorderid);
					intent.putExtra("preorderstatus", "00802");
					intent.putExtra("from", 2);
					intent.putExtra("preorderway", product.preorderway);
					((Activity) mContext).startActivityForResult(intent, MainActivity.REQUEST_CODE_EDIT_PRODUCTS);
				}
				break;
			case R.id.btn_right:
				if(state.equals("00805")){
					showDeleteProductPopwin(preorderid);
				}else if(state.equals("00801")||state.equals("00802")){
					//下架产品
					showUndercarriagePopWindow(preorderid,product.preorderstatus);
				}else if(state.equals("00806")){//已下架不用设置点击事件
					
				}
				break;
			}
		}
	}
	
	/**
	 * 修改个人头像或者昵称后修改各个listview中的历史数据
	 */
	public void refreshListviewUserhead(){
		// Does nothing until the first successful load has created the adapter. After that it
		// copies the current user's avatar and nickname onto every loaded product and redraws.
		if(mList!=null&&adapter!=null){
			for(Product2 product :mList){
				product.userhead=AppData.currUser.userhead;
				product.usernickname=AppData.currUser.usernickname;
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onRefresh() {
		// Reloads from page 1 without the full loading state. mList is replaced only when the
		// response arrives.
		getData(true,false);
	}
	@Override
	public void onLoadMore() {
		// Requests curPage + 1 and appends the results to mList.
		getData(false,false);
	}
	
	/**
	 * 预售，现货，下架弹窗
	 */
	private void showUndercarriagePopWindow(String preorderid,String state){
		View view = View.inflate(mContext, R.layout.view_popwindow_cancel_or_not,null);
		
		View bg = view.findViewById(R.id.bg);
		View functionView = view.findViewById(R.id.functionView);
		Button txtOk = (Button) view.findViewById(R.id.txtOk);
		Button txtCancel = (Button) view.findViewById(R.id.txtCancel);
		txtOk.setText(R.string.confirm);
		txtCancel.setText(R.string.cancel);
		
		TextView txtDescription=(TextView) view.findViewById(R.id.txt);
		txtDescription.setText(R.string.msg_undercarriage_confirm_book_grab);	
		txtOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				undercarriageProduct();
				undercarriagePopwin.closePopupWindow();
			}
			
			private void undercarriageProduct(){
				JSONObject json = new JSONObject();
				try {
					json.put("preorderid", preorderid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				String url=URLUtil.createURL(AppData.REVOCATION_ORDER, json);
				System.out.println(url);
				NetworkUtil.loadDataWithError(Request.Method.POST, url, new NetworkUtil.NetCallback() {
					@Override
					public void getResult(boolean isSuccess, String Result) {
						// On success it reloads through refreshData and shows a success toast; on
						// failure it shows only an error toast, and the list is left as it is.
						if (isSuccess) {
							refreshData();
							Toast.makeText(mContext, R.string.undercarridge_success, Toast.LENGTH_SHORT).show();
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(mContext, R.string.undercarridge_error, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		txtCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				undercarriagePopwin.closePopupWindow();
			}
		});
		// Built after the listeners are attached. The listeners read undercarriagePopwin only when
		// clicked, and by then it is assigned.
		undercarriagePopwin = new MyPopWindow((Activity) mContext, view, bg, functionView, MyPopWindow.PLACE_CENTER);
		undercarriagePopwin.showPopupWindow();
	}
	
	/**
	 * 弹出“确定删除此产品吗”
	 */
	private void showDeleteProductPopwin(String preorderid){						
		View view = View.inflate(mContext, R.layout.view_popwindow_cancel_or_not,null);
		
		View bg = view.findViewById(R.id.bg);
		View functionView = view.findViewById(R.id.functionView);
		Button txtOk = (Button) view.findViewById(R.id.txtOk);
		Button txtCancel = (Button) view.findViewById(R.id.txtCancel);
		TextView txtDescription=(TextView) view.findViewById(R.id.txt);

		txtOk.setText(R.string.confirm);
		txtCancel.setText(R.string.cancel);		
		popWindow = new MyPopWindow((Activity) mContext, view, bg, functionView, MyPopWindow.PLACE_CENTER);
		txtDescription.setText(mContext.getResources().getString(R.string.delete_product_or_not));
		txtOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popWindow.dismiss();
				/*删除弹出窗口*///全网删除产品
				deleteProduct(preorderid);
			}
			
		});
		txtCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popWindow.dismiss();
			}
		});
		popWindow.showPopupWindow();
	}
	
	/**
	 * Posts the product id to the CANCEL_ORDER endpoint. On success it calls refreshData and
	 * redraws; on failure it only shows the network error toast.
	 */
	private void deleteProduct(String preorderid){
		JSONObject json = new JSONObject();
		try {
			json.put("preorderid", preorderid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url=URLUtil.createURL(AppData.CANCEL_ORDER, json);
		System.out.println(url);
		NetworkUtil.loadDataWithError(Request.Method.POST, url, new NetworkUtil.NetCallback() {
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if (isSuccess) {
					refreshData();
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
}
