/*
 * Confirms a publish or update and offers the next step: sharing, viewing the item, or publishing
 * again. The intent's status, isUpdate flag and preorderway decide the hint and button texts in
 * init, which also hands the share content to ThirdPartyShare. A single click listener then
 * dispatches every button by view id. Weibo sharing goes through WeiboThirdPartLoginManager, which
 * also receives any new intent so it can handle the response.
 */
package com.minedor.susugo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minedor.susugo.R;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.third_login.umeng.ThirdPartyShare;
import com.minedor.susugo.third_login.umeng.WeiboThirdPartLoginManager;
import com.minedor.susugo.view.MyPopWindow;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class PublishSuccessActivity extends BaseActivity {

	protected static final String TAG = "PublishSuccessActivity";
	Button btnRight;
	private String id;
	private String status;
	private String strHead;
	private boolean isUpdate;
	private String content;
	private String title;
	private String shareUrl;
	private Bitmap sharedBitmap;

	private LinearLayout layoutShare;
	private ImageView imgWeChatFriend;
	private ImageView imgWeChatCircle;
	private ImageView imgQzone;
	private ImageView imgWeibo;
	private Context mContext;
	private TextView textView1;
	private ImageView imgBack;
	private String preorderway;
	private MyPopWindow popWindow;
	private TextView btnTravel;
	private TextView btnLocal;
	Button btnLeft=null;
	ThirdPartyShare share;

	/**
	 * The activity forwards a new intent to the Weibo manager so it can handle the returned
	 * response.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		WeiboThirdPartLoginManager.getInstance(this).handleWeiboResponse(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_publish_success);
		super.onCreate(savedInstanceState);
		mContext = this;
		btnRight = (Button) findViewById(R.id.btnRight);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		textView1 = (TextView) findViewById(R.id.textView1);
		imgBack=(ImageView) findViewById(R.id.imgBack);
		layoutShare = (LinearLayout) findViewById(R.id.layoutShare);
		imgWeChatFriend = (ImageView) findViewById(R.id.imgWeChatFriend);
		imgWeChatCircle = (ImageView) findViewById(R.id.imgWeChatCircle);
		imgQzone = (ImageView) findViewById(R.id.imgQzone);
		imgWeibo = (ImageView) findViewById(R.id.imgWeibo);
		init();
		// initHead runs after init because strHead is only assigned there.
		initHead(strHead, true, false, null);
	}

	/**
	 * getExtras() must be non-null and status present, since status is logged and compared
	 * directly. For status "00805", url, title, content and the bitmap are not read and stay null,
	 * and the share row is hidden.
	 */
	private void init() {
		Intent intent = getIntent();
		id = intent.getExtras().getString("product_id");
		status = intent.getExtras().getString("status");
		isUpdate=intent.getExtras().getBoolean("isUpdate");
		Log.e("===发布状态", status);
		preorderway=intent.getExtras().getString("preorderway");
		
		if (!status.equals("00805")) {
			shareUrl = intent.getExtras().getString("url");
			title = intent.getExtras().getString("title");
			content = intent.getExtras().getString("content");
			sharedBitmap = AppData.getSharedBitmap();
			Log.e(TAG, "sharedBitmap=="+(sharedBitmap==null));
		}
		strHead = "发布成功";
		// With isUpdate, the hint depends on "00801" or "00802" and the left button leads back to
		// the published items; otherwise btnLeft keeps its layout label and its click starts a new
		// publish.
		if(isUpdate){
			if (status.equals("00801")) {
			textView1.setText(R.string.publish_success_hint);
			}else if (status.equals("00802")) {
				textView1.setText(R.string.publish_success_hint3);
			}
			btnLeft.setText("返回我发布的宝贝");
			btnLeft.setTextColor(getResources().getColor(R.color.main_color));
			btnLeft.setBackgroundResource(R.drawable.btn_contact_seller_bg);
			btnRight.setText("查看宝贝详情");
		}else{
		if (status.equals("00805")) {
			textView1.setText(R.string.publish_success_hint2);
			btnRight.setText("查看我发布的宝贝");
			layoutShare.setVisibility(View.GONE);
		} else if (status.equals("00801")) {
			textView1.setText(R.string.publish_success_hint);
			btnRight.setText("查看宝贝详情");
		} else if (status.equals("00802")) {
			textView1.setText(R.string.publish_success_hint);
			btnRight.setText("查看宝贝详情");
		}
		}
		
		// 分享功能初始化
		share = ThirdPartyShare.getInstance(this);
		// 微信和朋友圈分享对象
		String targetUrl = AppData.SHARE_PRODUCT+ id;
		share.setShareContent(targetUrl, title, content, sharedBitmap);

		// 设置点击事件
		btnRight.setOnClickListener(click);
		btnLeft.setOnClickListener(click);
		imgBack.setOnClickListener(click);

		imgWeChatCircle.setOnClickListener(click);
		imgWeChatFriend.setOnClickListener(click);
		imgQzone.setOnClickListener(click);
		imgWeibo.setOnClickListener(click);
	}

	/**
	 * Handles every clickable view of this screen and of the publish popup, keyed by view id; each
	 * branch that opens another screen also finishes this one.
	 */
	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgBack:
				finish();
				break;
			case R.id.btnLeft:
				if(isUpdate){
					Log.e(TAG, "查看我发布的宝贝");
					gotoMyPublishProducts();
				}else{
					Log.e(TAG, "继续发布");
					// Passes the intent's preorderway on with from = 1, so the new publish keeps
					// the same preorder way.
					Intent intent2=new Intent(PublishSuccessActivity.this, PublishProductActivity.class);
					//预售方式
					intent2.putExtra("preorderway", preorderway);
					intent2.putExtra("from",1);
					startActivity(intent2);
					finish();
				}
				break;
			case R.id.btnRight:
				if(isUpdate){
					Intent intent = new Intent(PublishSuccessActivity.this, ProductActivity.class);
					intent.putExtra("id", id);
					startActivity(intent);
					PublishSuccessActivity.this.finish();
				}else{
				if (status.equals("00805")) {
					Log.e(TAG, "查看我发布的宝贝");
					gotoMyPublishProducts();
				} else {
					Intent intent = new Intent(PublishSuccessActivity.this, ProductActivity.class);
					intent.putExtra("id", id);
					startActivity(intent);
					PublishSuccessActivity.this.finish();
				}
				}
				break;

			case R.id.imgWeChatFriend:
				Log.e(TAG, "分享到微信");
				share.performShare(SHARE_MEDIA.WEIXIN);
				break;

			case R.id.imgWeChatCircle:
				Log.e(TAG, "分享到微信");
				share.performShare(SHARE_MEDIA.WEIXIN_CIRCLE);
				break;

			case R.id.imgQzone:
				Log.e(TAG, "分享到QQ空间");
				share.performShare(SHARE_MEDIA.QZONE);
				break;

			// Weibo uses its own manager and the raw url extra instead of ThirdPartyShare.
			case R.id.imgWeibo:
				Log.e(TAG, "分享到微博");
				WeiboThirdPartLoginManager.getInstance(PublishSuccessActivity.this).share(
						title, sharedBitmap, content, shareUrl);
				
				break;
			// These two ids belong to the popup built by gotoPublish, and popWindow is dismissed
			// here, so that popup must have been created first.
			case R.id.btn_travel:
					// 旅游在途
					Intent intent1 = new Intent(PublishSuccessActivity.this,
							PublishProductActivity.class);
					intent1.putExtra("preorderway", "01801");
					intent1.putExtra("from", 1);
					startActivity(intent1);
					popWindow.dismiss();
					finish();
				break;
			case R.id.btn_local:
					Intent intent2 = new Intent(PublishSuccessActivity.this,
							PublishProductActivity.class);
					intent2.putExtra("preorderway", "01802");
					intent2.putExtra("from", 1);
					startActivity(intent2);
					popWindow.dismiss();
					finish();
				break;
			}

		}
	};

	/**
	 * Inflates the publish-method popup and wires its travel and local buttons to the shared click
	 * listener, storing the window so those handlers can dismiss it.
	 */
	private void gotoPublish() {
		View contentView = View.inflate(this,
				R.layout.view_popwindow_publish_method, null);
		View popWindowLayout = contentView.findViewById(R.id.bg);
		View functionView = contentView.findViewById(R.id.functionView);
		btnTravel = (TextView) contentView.findViewById(R.id.btn_travel);
		btnLocal = (TextView) contentView.findViewById(R.id.btn_local);
		btnTravel.setOnClickListener(click);
		btnLocal.setOnClickListener(click);
		popWindow = new MyPopWindow(this, contentView, popWindowLayout,
				functionView, 2);
		popWindow.showPopupWindow();
	}
	/**
	 * Opens MyActivitySecond in its published-products mode with the matching title, then finishes
	 * this screen.
	 */
	public void gotoMyPublishProducts() {
		Intent intent = new Intent(mContext, MyActivitySecond.class);
		intent.putExtra("action", MyActivitySecond.MY_PUBLISH_PRODUCTS);
		intent.putExtra("title", getString(R.string.my_setting_product));
		startActivity(intent);
		PublishSuccessActivity.this.finish();
	}
	

}
