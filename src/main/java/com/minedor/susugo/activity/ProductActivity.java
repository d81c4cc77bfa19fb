/*
 * Shows the detail screen for one product and lets the user book or grab it, follow its seller,
 * read comments and share it. loadData takes the product id from the intent and asks the
 * ProductActivity_helper singleton to fetch the product, and the results come back as messages to
 * ProductDetailHandler. That handler stores the product, calls fillData to fill the views, and
 * then queries the follow state. One shared click listener turns taps into the booking popup, the
 * grab screen, chat, follow or unfollow requests and share actions. The helper's handler must be
 * set before any load starts, and sharing needs fillData to have run first.
 */
package com.minedor.susugo.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.activityhelper.ProductActivity_helper;
import com.minedor.susugo.activityhelper.ProductActivity_helper.CommentBean;
import com.minedor.susugo.adapter.HomeListAdapter;
import com.minedor.susugo.adapter.LooperViewPagerAdapter;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Product;
import com.minedor.susugo.third_login.umeng.ThirdPartyShare;
import com.minedor.susugo.third_login.umeng.WeiboThirdPartLoginManager;
import com.minedor.susugo.utils.DensityUtil;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.ToastUtil;
import com.minedor.susugo.utils.URLUtil;
import com.minedor.susugo.view.MyPopWindow;
import com.minedor.susugo.view.NetworkImageView;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情
 */
@SuppressLint("HandlerLeak")
public class ProductActivity extends BaseActivity{
	protected static final String TAG = "ProductActivity";
	ViewPager vp=null;//图片滚动示图
	TextView txtTitle=null;//产品标题
	TextView txtPrice=null;//产品价格
	TextView txtPriceExplan=null;//价格说明
	TextView txtCountry=null;//产品所在国家
	TextView txtType=null;//产品类型  预购,抢购
	TextView txtCount=null;//产品数量
	TextView txtProductExplan=null;//产品说明
	TextView txtHint=null;//限购提示
	TextView txtUserNickname=null;//用户昵称
	TextView txtFlowerCount=null;//收到的鲜花数
	TextView txtEarnest=null;
	TextView btnCount=null;
	TextView txtLocation = null;//商品的发货地
	TextView txtTravelType =null;//商品的行走线路
	TextView txtPublishDate =null;//发布日期
	NetworkImageView imgHead = null;//用户头像
	Button btnContactSeller=null;//联系卖家
	Button btnBuy=null;//购买按钮
	Button btnAttention;
	Button btnMinus;
	Button btnOK;
	Button btnPlus;
	LinearLayout layoutNode = null;
	/**
	 * One dot per pager image, built by initNodeViews; stays null when there are fewer than two
	 * images.
	 */
	View[] nodeViews = null;
	View layoutCount = null;
	private TextView seperateLine;
	LinearLayout layoutLocation = null;//显示发货地
	Product product = null;
	ProductActivity_helper helper = null;
	View	layoutContent;//显示详情内容的layout
	LinearLayout layoutComment;//显示其中三条商品评论
	RelativeLayout layoutTotalComment;//所有评论的简介
	TextView txtTotalComment;//总共多少条评论
	LinearLayout layoutCommentsDetail;//显示评论列表
	private ThirdPartyShare share;
	/**
	 * Built in showSharePopwin from AppData.SHARE_PRODUCT plus id, and reused by the Weibo share
	 * branch.
	 */
	String targetUrl;
	/**
	 * Filled asynchronously by the image request in fillData; until it arrives, shares pass null
	 * here.
	 */
	Bitmap sharedBitmap;//需要分享的缩略图
	String id ;
	/**
	 * Kept so the total-comment row can pass the full bean to CommentsActivity.
	 */
	CommentBean commentBean;
	private Button btnLookingForMore;//寻求更多
	private ImageView imgCountry;//国家的图片
	private ImageView imgLocation;
	//需要的常量-------------------------------------------------------
	public static final int MESSAGE_WHAT_PRODUCT = 1000;
	/**
	 * Message codes for ProductDetailHandler: 1000 delivers the product, 1001 the booking result
	 * and 1002 the comments; 1003 is sent from the no-data callback in loadData.
	 */
	public static final int MESSAGE_WHAT_BOOK=1001;
	public static final int MESSAGE_WHAT_COMMENTS=1002;
	ProductDetailHandler handler = null;//处理购买,获取商品信息消息的handler
	String productType;//产品类型
	private MyPopWindow sharedPopWindow;//分享的弹出窗口
	
	/**
	 * Set from the server in getAttentionInfo and flipped locally after addFocus or cancelFocus;
	 * it picks follow versus unfollow in the click handler.
	 */
	private boolean meAttOther;//是否是我关注的人
	private boolean otherAttMe;//是否是关注我的人
	
	private RelativeLayout layout;
	
	//Activity内部变量
	int pageIndex =0;
	/**
	 * Quantity for a booking. It starts at 1, and the minus and plus buttons keep it between 1 and
	 * product.getCommodityqty().
	 */
	int book_count = 1;//购买商品的数量
	private MyPopWindow popWindow;
	/**
	 * Set to true in fillData when the seller id matches the logged-in user; it then blocks the
	 * contact action.
	 */
	boolean isMyProduct=false;//如果为false 说明商品为其他卖家的商品
	boolean isCreate;
	
	//成员方法--------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);
		isCreate = true;
		// The right header view is the share icon; tapping it before the product loads does
		// nothing.
		initHead(R.string.product_detail, true, true,getRightView());
		
		// Views must be found before init resizes the pager and before loadData can trigger
		// fillData.
		findViews();
		init();
		loadData();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Hands the returned intent to the Weibo manager, so a Weibo share that ends by
		// relaunching this activity can finish its callback.
		WeiboThirdPartLoginManager.getInstance(this).handleWeiboResponse(intent);
	}
	@Override
	protected void onRestart() {
		Log.e(TAG, "onRestart");
		// Returning from an external share app brings the activity back through onRestart, so the
		// share popup left open is closed here.
		if(sharedPopWindow!=null && sharedPopWindow.isShowing()){
			sharedPopWindow.dismiss();
		}		
		super.onRestart();
	}
	/**获取右侧view*/
	private View getRightView() {
		return getRightImageView(R.drawable.icon_share, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSharePopwin();
			}
		});
	}
	/** share*/
	public void showSharePopwin() {
		// Nothing to share until the product has loaded.
		if (product == null) {
			return;
		}
		// The link is rebuilt on every call from the current id, so it always matches the product
		// shown.
		targetUrl = AppData.SHARE_PRODUCT+id;
		Log.e(TAG, "targetUrl:"+targetUrl);
		// share is assigned in fillData, which runs right after product is set, so the null check
		// above also covers share.
		share.setShareContent(targetUrl, product.getCommoditytitle(), product.getCommoditydes(), sharedBitmap);
		View view = View.inflate(this, R.layout.view_popwindow_product_share,null);
		View bg = view.findViewById(R.id.bg);
		View functionView = view.findViewById(R.id.functionView);
		LinearLayout wechatFriend = (LinearLayout) view.findViewById(R.id.layoutWechatFriend);
		LinearLayout wechatCircle = (LinearLayout) view.findViewById(R.id.layoutWechatCircle);
		LinearLayout qzone = (LinearLayout) view.findViewById(R.id.layoutQzone);
		LinearLayout weibo = (LinearLayout) view.findViewById(R.id.layoutWeibo);
		Button cancel = (Button) view.findViewById(R.id.txtCancel);
		wechatFriend.setOnClickListener(click);
		wechatCircle.setOnClickListener(click);
		qzone.setOnClickListener(click);
		weibo.setOnClickListener(click);
		cancel.setOnClickListener(click);
		
		// The popup is kept in a field so the cancel button, onRestart and onBackPressed can
		// dismiss it.
		sharedPopWindow = new MyPopWindow(this, view, bg, functionView,
				3);
		sharedPopWindow.showPopupWindow();
	}
	/** 寻找各种类型的view*/
	private void findViews(){
		layout = (RelativeLayout) findViewById(R.id.layout);
		vp = (ViewPager)findViewById(R.id.vp);
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtCountry = (TextView)findViewById(R.id.txtCountry);
		txtPrice = (TextView)findViewById(R.id.txtPrice);
		txtPriceExplan=(TextView)findViewById(R.id.txtPriceExplan);
		txtType = (TextView)findViewById(R.id.txtType);
		txtCount = (TextView)findViewById(R.id.txtCount);
		txtProductExplan = (TextView)findViewById(R.id.txtProductExplan);
		txtUserNickname=(TextView)findViewById(R.id.txtNickname);
		txtFlowerCount=(TextView)findViewById(R.id.txtFlowerCount);
		txtHint = (TextView)findViewById(R.id.txtHint);
		txtEarnest = (TextView) findViewById(R.id.txtEarnest);
		txtPublishDate = (TextView) findViewById(R.id.txtPublishDate);
		btnContactSeller = (Button)findViewById(R.id.btnContactSeller);
		btnBuy = (Button)findViewById(R.id.btnBuy);
		btnAttention=(Button)findViewById(R.id.btnAttention); 
		imgHead=(NetworkImageView)findViewById(R.id.imgUserHead);
		layoutNode = (LinearLayout)findViewById(R.id.nodeView);
		layoutLocation = (LinearLayout)findViewById(R.id.layoutLocation);
		txtLocation = (TextView) findViewById(R.id.txtLocation);
		txtTravelType = (TextView)findViewById(R.id.txtTravelType);
		seperateLine = (TextView)findViewById(R.id.view_seperate_line) ;
		imgLocation = (ImageView)findViewById(R.id.imgLocation);
		imgCountry = (ImageView)findViewById(R.id.imgCountry);
		layoutContent = findViewById(R.id.layout_content);
		btnLookingForMore = (Button)findViewById(R.id.btn_looking_for_more);
		layoutComment = (LinearLayout) findViewById(R.id.layout_comment);
		layoutTotalComment = (RelativeLayout) findViewById(R.id.layout_totalComment);
		txtTotalComment = (TextView) findViewById(R.id.txt_totalComment);
		layoutCommentsDetail = (LinearLayout) findViewById(R.id.layout_commentsDetail);
	}
	/**加载数据*/
	private void loadData() {
		// The id comes first from the "id" extra. When that is empty and the activity was opened
		// from a link, the id is read from the link's preorderid query parameter.
		id = this.getIntent().getStringExtra("id");
		if (TextUtils.isEmpty(id) && getIntent().getData() != null){
			// A link has the form of AppData.SHARE_PRODUCT: the id is its preorderid.
			id = getIntent().getData().getQueryParameter("preorderid");
		}
		if(TextUtils.isEmpty(id)){
			// With no id there is nothing to load, so the screen closes at once.
			finish();
		}else{
			handler = new ProductDetailHandler();
			helper = ProductActivity_helper.getInstance();
			// The handler is registered on the helper before loadProductDetail, so the product
			// message is delivered to this activity.
			helper.setHandler(handler);
			// Shows a loading overlay over layoutContent. When no data arrives, the callback sends
			// code 1003, which swaps in the no-data view.
			showLoadingDialog(this,layoutContent,null,0, new BaseActivity.NoDataCallBack() {
				@Override
				public void noDataCallBack() {
					Log.e(TAG, "没有加载到数据......");
					handler.sendEmptyMessage(1003);//没有数据
				}
			});
			helper.loadProductDetail(id);
		}
	}	
	/**控件的初始化*/
	private void init(){
		//计算图片轮播的layout宽高
		int fw=0;
		// The pager is made a square whose side is the shorter screen edge. For example, a
		// 1080x1920 screen gives a 1080x1080 pager in either orientation.
		if(AppData.screenWidth<AppData.screenHeight)
			fw=AppData.screenWidth;
		else
			fw=AppData.screenHeight;
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(fw, fw);
		vp.setLayoutParams(lp);//设置图片显示大小
	}
	/**获取是否 互相关注的信息*/
	private void getAttentionInfo() {
		JSONObject json=new JSONObject();
		try {
			// When no one is logged in, the request is skipped and both follow flags keep their
			// defaults.
			if(AppData.currUser==null){
				return;
			}
			json.put("attuserid", AppData.currUser.userid);
			json.put("attuseridby", product.getPreordersperson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url2 = URLUtil.createURL(AppData.SEARCH_WHETHER_ATTENTION, json);
		NetworkUtil.loadDataWithError(Request.Method.POST,url2, new NetworkUtil.NetCallback(){
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if(isSuccess){
					try {
						// The "attentioninfo" value holds a JSON string, so it is parsed a second
						// time to read the two count fields.
						Result=new JSONObject(Result).getString("attentioninfo");
						JSONObject json = new JSONObject(Result);
						String attentionNum=json.getString("attuseridnum");
						// Only the string "1" sets a flag to true; any other value sets it to
						// false. A JSON error partway through leaves the remaining flag unchanged.
						if("1".equals(attentionNum)){
							meAttOther=true;
						}else{
							meAttOther=false;
						}
						attentionNum=json.getString("attuseridbynum");
						if("1".equals(attentionNum)){
							otherAttMe=true;
						}else{
							otherAttMe=false;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The icon is refreshed only when the request succeeded; on failure the button
					// keeps its current background.
					setAttentionIcon();
				}
			}
		});
	}
	/**设置关注按钮的图片*/
	private void setAttentionIcon() {
		if(AppData.currUser!=null){
			// Three icons: not following; following and followed back; following only. otherAttMe
			// matters only when meAttOther is true.
			if(!meAttOther){
				btnAttention.setBackgroundResource(R.drawable.icon_attuser_nofocused);
			}else if(otherAttMe){
				btnAttention.setBackgroundResource(R.drawable.icon_attuser_eachfocused);
			}else{
				btnAttention.setBackgroundResource(R.drawable.icon_attuser_focused);
			}
		}else if(AppData.isLogin==false || AppData.currUser==null){
			startActivity(new Intent(this,LoginActivity.class));
		}
	}
	/**添加关注用户*/
	private void addFocus(String attuserid,String attuseridby) {
		JSONObject json=new JSONObject();
		try {
			json.put("attuserid", attuserid);
			json.put("attuseridby", attuseridby);
			json.put("userSessionID", AppData.userSessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = URLUtil.createURL(AppData.INSERT_ATTENTION, json);
		NetworkUtil.loadDataWithError(Request.Method.POST,url, new NetworkUtil.NetCallback(){
			@Override
			public void getResult(boolean isSuccess, String Result) {
				// On success the local follow count and flag are updated without a new status
				// query, so the icon changes at once.
				if(isSuccess){
					try {
						ToastUtil.showToast(ProductActivity.this, R.string.msg_add_focus_ok);
						AppData.attuserCountAdd();
						meAttOther=true;
						setAttentionIcon();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
						Toast.makeText(ProductActivity.this, R.string.data_error, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(ProductActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**取消关注*/
	private void cancelFocus(String attuserid, String attuseridby) {
		JSONObject json=new JSONObject();
		try {
			json.put("attuserid", attuserid);
			json.put("attuseridby", attuseridby);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = URLUtil.createURL(AppData.REMOVE_ATTENTION, json);
		NetworkUtil.loadDataWithError(Request.Method.POST,url, new NetworkUtil.NetCallback(){
			@Override
			public void getResult(boolean isSuccess, String Result) {
				if(isSuccess){
					try {
						ToastUtil.showToast(ProductActivity.this,R.string.msg_cancel_focus_ok);
						// Mirrors addFocus: the local follow count goes down, the flag is cleared
						// and the icon is redrawn.
						AppData.attuserCountMinus();
						meAttOther=false;
						setAttentionIcon();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
						Toast.makeText(ProductActivity.this, R.string.data_error, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(ProductActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	/**例如:点击发布者的头像,跳转到查看发布者的界面*/
	public void startUserActivity(View view){
		Intent intent = new Intent(this,ViewOthersActivity.class);
		// product must already be loaded here; the seller id opens that user's page.
		intent.putExtra("userid", product.getPreordersperson());
		startActivity(intent);
	}
	/**为viewpage 设置滑动监听*/
	public void setPagerChange(){
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The new page's dot is highlighted and the dot of the previous pageIndex is
				// reset, then pageIndex tracks the new page.
				nodeViews[position].setBackgroundResource(R.drawable.focus_selected);
				nodeViews[pageIndex].setBackgroundResource(R.drawable.focus_normal);
				pageIndex = position;
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	/**显示获得的数据*/
	void fillData() {
		// Runs on the handler's thread once product is set; it removes the loading overlay before
		// filling the views.
		closeLoading(layoutContent);
        // When the seller is the logged-in user, buying is disabled and the contact and follow
        // buttons are hidden.
        if(AppData.currUser != null && product.getPreordersperson().equals(AppData.currUser.userid)){
        	isMyProduct = true;
    		btnBuy.setEnabled(false);
    		btnContactSeller.setVisibility(View.INVISIBLE);//联系按钮不可见
        	btnAttention.setVisibility(View.INVISIBLE);//关注按钮不可见
    	}
		/*获取相应的国旗图标*/
		Bitmap bitmap = getBitmapByCountry(product.getPreorderlocation());
		if(bitmap!=null){
			imgCountry.setImageBitmap(bitmap);
		}
		txtTitle.setText(product.getCommoditytitle());
		txtProductExplan.setText(product.getCommoditydes());
		txtCountry.setText(String.format(getString(R.string.country), product.getPreorderlocation()));
		txtUserNickname.setText(product.getUsernickname());
		txtFlowerCount.setText(product.getUserflower()+"朵");
		// The publish date is shown without its last two characters.
		txtPublishDate.setText(String.format(getResources().getString(R.string.publish_date), product.getPreorderdate().subSequence(0, product.getPreorderdate().length()-2)));
		imgHead.setDefaultImageResId(R.drawable.ic_login_portrait);
		// The location row appears only for status "00802".
		if(product.getPreorderstatus().equals("00802")){
			layoutLocation.setVisibility(View.VISIBLE);
		}
		txtLocation.setText(String.format(getString(R.string.location), product.getPreordergeo()));
		// The travel label follows the preorderway code; any code other than these three leaves
		// the label unchanged.
		if(product.getPreorderway().equals("01801")){
			txtTravelType.setText(R.string.travel_type11);
		}else if(product.getPreorderway().equals("01802")){
			txtTravelType.setText(R.string.travel_type22);
		}else if(product.getPreorderway().equals("01803")){
			txtTravelType.setText(R.string.civil_commodity);
		}
		//收藏设置
		if(product.getIsattention()==0){
			Drawable dCollect=this.getResources().getDrawable(R.drawable.icon_notcollect);
			dCollect.setBounds(0, 0, dCollect.getMinimumWidth(), dCollect.getMinimumHeight());
		}else if(product.getIsattention()==1){
			Drawable dCollect=this.getResources().getDrawable(R.drawable.icon_collect);
			dCollect.setBounds(0, 0, dCollect.getMinimumWidth(), dCollect.getMinimumHeight());
		}
		
		if(product.getUserhead()!=null){	
			imgHead.setImageUrl(product.getUserhead()+"", NetworkUtil.getImageLoader());
		}
		//图片适配
		LooperViewPagerAdapter adapter = new LooperViewPagerAdapter(product.getImglist(),this);
		vp.setAdapter(adapter);
		setPagerChange();//viewpage滑动监听器
		// The number of dots equals the number of images given to the pager adapter.
		initNodeViews(product.getImglist().length);//显示图片节点

		productType = product.getPreorderstatus();
		
		// The status code picks the layout: "00801" the book style, "00802" the grab style with
		// live stock, and "00803" the grab style marked sold out with buying disabled.
		if(product.getPreorderstatus().equals("00801")){
			txtType.setText(R.string.product_state_book);
			txtType.setBackgroundResource(R.drawable.txt_state_book);
			txtPriceExplan.setVisibility(View.VISIBLE);
			txtPriceExplan.setText(R.string.product_predetail_price);
			txtHint.setText(R.string.price_explan_book);
			btnBuy.setText(R.string.book);
			btnBuy.setBackgroundResource(R.drawable.btn_book_bg);
			// A stock of zero replaces the book label and disables the button.
			if(product.getCommodityqtyrqty()==0){
				btnBuy.setText(R.string.sale_zero);
				btnBuy.setEnabled(false);
			}
			txtPrice.setText("￥"+product.getPreunitprice());
			txtPrice.setTextColor(getResources().getColor(R.color.yellow_color));
			//预购的数量
			String count = product.getCommodityqtyrqty()+"";
			String countList = String.format(getString(R.string.book_count3), count);
			Spannable span = new SpannableString(countList);
			// The colour span starts at index 4 and covers the digits of count. For example, count
			// "12" colours characters 4 and 5. This assumes book_count3 places the number at
			// offset 4.
			span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.yellow_color)), 4,4+count.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			txtCount.setText(span);
			txtLocation.setVisibility(View.GONE);
		}else if(product.getPreorderstatus().equals("00802")){
			//抢购的数量
			String count = product.getBuyingrqty()+"";
			String countList = String.format(getString(R.string.grab_count3), count);
			Spannable span = new SpannableString(countList);
			// Same pattern as the book branch, but the digits start at index 3 in grab_count3.
			span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_color)), 3,3+count.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			txtCount.setText(span);
			txtType.setText(R.string.product_state_grab);
			txtType.setBackgroundResource(R.drawable.txt_state_grab);
			txtPriceExplan.setVisibility(View.VISIBLE);
			txtPriceExplan.setText(R.string.product_detail_price);
			txtHint.setText(R.string.price_explan_grab);
			btnBuy.setText(R.string.grab);
			btnBuy.setBackgroundResource(R.drawable.btn_grab_bg);
			if(product.getBuyingrqty()==0){//没有库存
				btnBuy.setText(R.string.sale_zero);
				btnBuy.setEnabled(false);
			}
			// "01201" shows only the unit price. "01202" also shows the separator line and the
			// deposit in txtEarnest.
			if(product.getPaymentway().equals("01201")){
				txtPrice.setText("￥"+product.getBuyingunitprice());	
			}else if(product.getPaymentway().equals("01202")){
				txtPrice.setText("￥"+product.getBuyingunitprice());
				seperateLine.setVisibility(View.VISIBLE);
				txtEarnest.setVisibility(View.VISIBLE);
				txtEarnest.setText("￥"+product.getPreorderdeposit());
			}
		}else if(product.getPreorderstatus().equals("00803")){
			//抢购数量为空
			String count = String.format(getString(R.string.grab_count), 0);
			Spannable span = new SpannableString(count);
			span.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2pix(11)),0,2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2pix(11)),count.length()-1,count.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new AbsoluteSizeSpan(DensityUtil.dip2pix(17)),2,count.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.txt_black)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.txt_black)), count.length()-1, count.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_color)), 2,count.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtCount.setText(span);
			txtType.setText(R.string.product_state_grab);
			txtType.setBackgroundResource(R.drawable.txt_state_grab);
			txtPriceExplan.setVisibility(View.VISIBLE);
			txtPriceExplan.setText(R.string.product_detail_price);
			txtHint.setText(R.string.price_explan_grab);
			btnBuy.setText(R.string.sold_out);
			btnBuy.setEnabled(false);
			if(product.getPaymentway().equals("01201")){
				txtPrice.setText("￥"+product.getBuyingunitprice());	
			}else if(product.getPaymentway().equals("01202")){
				txtPrice.setText("￥"+product.getBuyingunitprice());
				seperateLine.setVisibility(View.VISIBLE);
				txtEarnest.setVisibility(View.VISIBLE);
				txtEarnest.setText("￥"+product.getPreorderdeposit());
			}
		}
		// Listeners are attached only after the product is known, because every branch of the
		// click handler reads product.
		btnBuy.setOnClickListener(click);
		btnContactSeller.setOnClickListener(click);
		btnAttention.setOnClickListener(click);
		
		/*分享*/
		share = ThirdPartyShare.getInstance(this);
		/********************************以下是设置分享的模块************************************************************************/
        int bitmapWith=(int) getResources().getDimension(R.dimen.publish_image_wh);
        // With no images there is nothing to use as the share thumbnail. Returning here also skips
        // the comment request at the end of this method.
        if(product.getImglist()==null || product.getImglist().length==0){
        	return;
        }else{
        	Log.e(TAG, product.getImglist()[0]+"");
        }
		// The first image is fetched as a square thumbnail of the publish_image_wh dimension and
		// stored as sharedBitmap when it arrives.
		NetworkUtil.loadNetBitmap(product.getImglist()[0]+"", bitmapWith, bitmapWith, new Response.Listener<Bitmap>() {

			@Override
			public void onResponse(Bitmap response) {
				sharedBitmap=response;
				Log.e(TAG, "数据加载完毕");
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				Log.e(TAG, "访问网络加载图片异常");
			}
		});
		
		// Comments are requested only for status "00802"; "00801" hides the comment block, and
		// "00803" leaves it as it is. The result arrives as MESSAGE_WHAT_COMMENTS.
		if(product.getPreorderstatus().equals("00801")){
				layoutComment.setVisibility(View.GONE);
		}else if(product.getPreorderstatus().equals("00802")){
		 //查询商品的评论信息
			helper.getConmmentsById(product.getPreorderid(),1);
		}
	}
	/**
	 * Fills the comment summary and up to three comment rows; a null bean leaves the section
	 * unchanged.
	 */
	private void addCommentsDetail(final CommentBean commentBean) {
		if(commentBean != null){
			this.commentBean = commentBean;
			layoutTotalComment.setOnClickListener(click);//设置点击事件
			String totalComment = String.format(getString(R.string.sum_comment), commentBean.rowCoun);
			txtTotalComment.setText(totalComment);

			// The loop stops at three items or at the list size, whichever comes first, so an
			// empty list adds no rows.
			for(int i=0; (i < 3) && (i<commentBean.flowerloglist.size()); i++){
				View item = View.inflate(this, R.layout.list_item_comment, null);
				NetworkImageView buyerHead = (NetworkImageView) item.findViewById(R.id.img_comment_buyerHead);
				TextView buyerNickName = (TextView) item.findViewById(R.id.txt_comment_buyerNickName);
				TextView content = (TextView) item.findViewById(R.id.txt_comment_content);
				TextView time = (TextView) item.findViewById(R.id.txt_comment_time);
				
				buyerHead.setDefaultImageResId(R.drawable.ic_login_portrait);
				buyerHead.setErrorImageResId(R.drawable.ic_login_portrait);
				buyerHead.setImageUrl(commentBean.flowerloglist.get(i).userhead, NetworkUtil.getImageLoader());
				String nickname = commentBean.flowerloglist.get(i).buyernickname;
				// The middle of the nickname is masked. For example, "Alice" has middle "lic" and
				// becomes "A*****e". A one-character name gets "*****" appended, and an empty one
				// becomes "*****".
				if(nickname.length()>1){
					String replace = nickname.substring(1,nickname.length()-1);
					nickname = nickname.replace(replace, "*****");
				}else{//只有一个字,那就在添加个*
					nickname = nickname +"*****";
				}
				buyerNickName.setText(nickname);
				content.setText(commentBean.flowerloglist.get(i).flowerlognote);
				String date = commentBean.flowerloglist.get(i).flowerlogdate;
				// The comment time drops its last two characters, as the publish date does.
				time.setText(date.subSequence(0, date.length()-2));

				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Each row is inserted at index 0, so the third comment ends up above the first.
				layoutCommentsDetail.addView(item, 0,lp);	
			}
		}
	}
	/**按照国家返回国家对应的国旗图标*/
	private Bitmap getBitmapByCountry(String preorderlocation) {
		// Maps the location text to a code through HomeListAdapter.country and loads
		// assets/country_photo/<code>.png. It returns null when there is no mapping or the asset
		// cannot be read.
		String code = HomeListAdapter.country.get(preorderlocation);
		Bitmap bitmap=null;
		if(code == null){
			return null;
		}else{
    		try {
        		AssetManager am = getAssets();
    			InputStream is = am.open("country_photo/" + code + ".png");
    			bitmap = BitmapFactory.decodeStream(is);
    			is.close();
    		} catch (IOException e) {
    			Log.e(TAG, "无法从assets中读取图片");
    			e.printStackTrace();
    		}		    				    		
		}
		return bitmap;
	}
	/** 显示点*/
	public void initNodeViews(int count) {
		// With zero or one image no dots are drawn, and nodeViews stays null.
		if (count == 0 || count == 1)
			return;	
		nodeViews = new View[count];
		Resources res = this.getResources();
		layoutNode =(LinearLayout)findViewById(R.id.nodeView);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)res.getDimension(R.dimen.node_wh), (int)res.getDimension(R.dimen.node_wh));
		lp.setMargins((int)res.getDimension(R.dimen.node_wh_left_right), 0, (int)res.getDimension(R.dimen.node_wh_left_right), (int)res.getDimension(R.dimen.node_wh_bottom));

		for (int i = 0; i < nodeViews.length; i++) {
			nodeViews[i] = new View(this);
			nodeViews[i].setBackgroundResource(R.drawable.focus_normal);
			// Every dot gets background alpha 100 out of 255. The dot for the current pageIndex is
			// then switched to the selected background.
			nodeViews[i].getBackground().setAlpha(100);
			layoutNode.addView(nodeViews[i], lp);
		}		
		nodeViews[pageIndex].setBackgroundResource(R.drawable.focus_selected);		
	}
	
	/**
	 * Only reached from the amount popup, which opens only after the login check in the btnBuy
	 * case, so currUser is not null here.
	 */
	private void bookProduct() {
		JSONObject json = new JSONObject();
		try {
			json.put("usersid", AppData.currUser.userid);
			json.put("usernickname", AppData.currUser.usernickname);
			json.put("preorderid", product.getPreorderid());
			json.put("predetailqty", book_count);
			json.put("commoditytitle", product.getCommoditytitle());
			json.put("predetailprice", product.getPreunitprice());
			json.put("sellersnickname", product.getUsernickname());
			json.put("userSessionID", AppData.userSessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The helper sends the outcome back as MESSAGE_WHAT_BOOK, which reaches showBookMsg.
		helper.bookProduct(json.toString());
	}

	//显示商品预购结果
	public void showBookMsg(String msg) {
		// An empty message means success: a toast, then the screen closes, and MainActivity is
		// told through its handler with REQUEST_CODE_BOOK_SUCCESS in arg1. Any other text is shown
		// as the error.
		if(msg.equals("")){
			ToastUtil.showToast(this, getString(R.string.book_success));//提示成功信息
			finish();
			Message msg1 = new Message();
			msg1.arg1 = MainActivity.REQUEST_CODE_BOOK_SUCCESS;
			MainActivity.mInstance.handler.sendMessage(msg1);
		}else{
			ToastUtil.showToast(this, msg);
		}
	}
	//显示预购数量的pop窗口
	/** 购买商品的pop1*/
	public void showBookAmountPopWindow(){
		View view = View.inflate(this, R.layout.view_popwindow_select_amount, null);
		RelativeLayout bg = (RelativeLayout) view.findViewById(R.id.bg);
		RelativeLayout functionView = (RelativeLayout)view.findViewById(R.id.shadowLayout);
		
		// The popup's count, plus, minus and OK views are bound to the shared listener. The
		// listener updates book_count and the btnCount text.
		popWindow = new MyPopWindow(this,view,bg,functionView,
				3);
		btnCount = (TextView)view.findViewById(R.id.btnCount);
		btnPlus = (Button) view.findViewById(R.id.btnPlus);
		btnMinus = (Button) view.findViewById(R.id.btnMinus);
		btnOK = (Button) view.findViewById(R.id.btnOK);
		
		btnPlus.setOnClickListener(click);
		btnMinus.setOnClickListener(click);
		btnOK.setOnClickListener(click);
		popWindow.showPopupWindow();
	}
	
	/** 点击事件*/
	View.OnClickListener click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btnMinus:
				// The quantity cannot drop below 1. For example, at 1 a tap on minus changes
				// nothing.
				if(book_count!=1){
					btnCount.setText(""+(--book_count));//设置数量范围
				}
				break;
			case R.id.btnPlus:
				// The quantity stops at the product's stock. For example, with stock 3, plus moves
				// the count 1, 2, 3, and further taps are ignored.
				if(book_count!=product.getCommodityqty()){
					btnCount.setText(""+(++book_count));//设置数量范围
				}
				break;
			case R.id.btnOK:
				bookProduct();//执行购买事件
				break;
			case R.id.btnBuy:
				// Booking and grabbing both need a logged-in user; otherwise the login screen
				// opens and nothing else happens.
				if(AppData.isLogin == false || AppData.currUser == null){//尚未登录
					startActivity(new Intent(ProductActivity.this,LoginActivity.class));
					return;
				}
				// A "00801" product is booked through the quantity popup; every other status opens
				// GrabActivity with the whole product.
				if(product.getPreorderstatus().equals("00801")){
					showBookAmountPopWindow();//预购商品
				}else{
					Intent intent = new Intent();
					intent.setClass(ProductActivity.this, GrabActivity.class);
					intent.putExtra("product", product);
					startActivity(intent);
				}
				break;
			case R.id.btnContactSeller:
				// Contacting the seller does nothing for the user's own product. Otherwise it
				// opens chat with the seller, or the login screen when logged out.
				if(!isMyProduct){//联系其他卖家
					if(AppData.currUser != null){
						startActivity(new Intent(ProductActivity.this,ChatActivity.class).putExtra("userid", product.getPreordersperson()));
					}else if(AppData.isLogin==false || AppData.currUser == null){
						startActivity(new Intent(ProductActivity.this,LoginActivity.class));
					}
				}
				break;
			case R.id.btnAttention:
				if(AppData.isLogin==false || AppData.currUser == null){
					startActivity(new Intent(ProductActivity.this,LoginActivity.class));
				}else if(meAttOther == true){
					cancelFocus(AppData.currUser.userid,product.getPreordersperson());
				}else{
					addFocus(AppData.currUser.userid,product.getPreordersperson());
				}
				break;
			case R.id.layout_totalComment:
				Intent intent = new Intent(ProductActivity.this,CommentsActivity.class);
				Bundle bundle = new Bundle();
				// The comments screen gets the loaded bean and the product id inside a nested
				// bundle under "bundle".
				bundle.putSerializable("comment_bean", commentBean);
				bundle.putString("productid", product.getPreorderid());
				intent.putExtra("bundle", bundle);
				startActivity(intent);
				break;
			/***********************分享相关***************************/
			case R.id.txtCancel:	
				sharedPopWindow.dismiss();
				break;
			case R.id.layoutWechatFriend:
				share.performShare(SHARE_MEDIA.WEIXIN);
				break;
			case R.id.layoutWechatCircle:
				share.performShare(SHARE_MEDIA.WEIXIN_CIRCLE);				
				break;
			case R.id.layoutQzone:
				share.performShare(SHARE_MEDIA.QZONE);
				break;
			case R.id.layoutWeibo:
				// Weibo goes through its own manager, with the title, the thumbnail (which may
				// still be null), the description and the link built in showSharePopwin.
				WeiboThirdPartLoginManager.getInstance(ProductActivity.this)
					.share(product.getCommoditytitle(), 
						sharedBitmap,
						product.getCommoditydes(),//分享到新浪微博的内容为产品说明
						targetUrl);//分享微博的目标连接
				break;}}};
	//Handler to recieve messages
	@SuppressWarnings("unchecked")
	class ProductDetailHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MESSAGE_WHAT_PRODUCT){
				product = (Product)msg.obj;
				fillData();
				// The follow query runs only after fillData, because it needs the seller id from
				// product.
				getAttentionInfo();
			}else if(msg.what == MESSAGE_WHAT_BOOK){
				showBookMsg((String)msg.obj);
			}
			else if (msg.what == 1003) {//没有数据
				setNoDataView(ProductActivity.this,layout,0,0);
			}else if (msg.what == MESSAGE_WHAT_COMMENTS) {
				addCommentsDetail((CommentBean) msg.obj);
			}
			super.handleMessage(msg);
		}
	};
	@Override
	public void onBackPressed() {
		// Back closes the amount popup first, then the share popup, and only then leaves the
		// screen.
		if(popWindow !=null && popWindow.isShowing()){
			popWindow.dismiss();
		}
		else if(sharedPopWindow != null && sharedPopWindow.isShowing()){
			sharedPopWindow.dismiss();
		}else{
			super.onBackPressed();
		}
	}
}
