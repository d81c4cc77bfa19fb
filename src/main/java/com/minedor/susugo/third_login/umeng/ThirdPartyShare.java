/*
 * Prepares and sends shares through a Umeng controller fetched by the share descriptor. The
 * constructor registers the QZone and WEIXIN handlers. setShareContent fills per-platform content
 * objects for WEIXIN, circle, QZone and Sina, plus a default text and image. performShare posts to
 * one platform and reports the result in a Toast, so setShareContent must run first. The instance
 * is built once with the first context, which must be an Activity because of the handler casts.
 */
package com.minedor.susugo.third_login.umeng;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/**
 * 友盟。国内的分享，只接入了新浪、微信、qq
 * 
 */
public class ThirdPartyShare {

	UMSocialService mController = UMServiceFactory.getUMSocialService(Constants.SHARE_DESCRIPTOR);
	Context mContext;

	QZoneSsoHandler qZoneSsoHandler;
	
	UMWXHandler wxHandler;
	UMWXHandler wxCircleHandler;
	
	private static ThirdPartyShare instance;
	
	protected static final String TAG = "ThirdPartyShare";
	
	/**
	 * Null until setShareContent stores it.
	 */
	String targetUrl;
	
	private ThirdPartyShare(Context context){
		mContext = context;
		configPlatforms();
	}
	
	public static ThirdPartyShare getInstance(Context context){
		// Unlike the login manager, the context is never replaced, so images and Toasts keep using
		// the first caller's context.
		if(instance == null){
			instance = new ThirdPartyShare(context);
		}
		return instance;
	}
	
	public void setShareContent(String targetUrl, String title, String content, Bitmap bitmap) {
		this.targetUrl = targetUrl;
		
		// The QZone and circle handlers get the URL here; the WEIXIN chat handler is not updated,
		// and its link comes from weixinContent below.
		qZoneSsoHandler.setTargetUrl(targetUrl);
		
		wxCircleHandler.setTargetUrl(targetUrl);
		
	    // 设置分享内容
	    mController.setShareContent(content);
	    // 设置分享图片
	    mController.setShareImage(new UMImage(mContext, bitmap));

	    // 设置分享到微信好友的内容
	    WeiXinShareContent weixinContent = new WeiXinShareContent();
	    // 设置分享文字
	    weixinContent.setShareContent(content);
	    // 设置title
	    weixinContent.setTitle(title);
	    // 设置分享内容跳转URL
	    weixinContent.setTargetUrl(targetUrl);
	    // 设置分享图片
	    weixinContent.setShareImage(new UMImage(mContext, bitmap));
	    // Each platform's content object is registered on the same controller in turn.
	    mController.setShareMedia(weixinContent);
	    
	    
	    // 设置朋友圈分享的内容
	    CircleShareContent circleMedia = new CircleShareContent();
	    circleMedia.setTitle(title);
	    circleMedia.setShareContent(content);
	    // 设置朋友圈分享的图片
	    circleMedia.setShareImage(new UMImage(mContext, bitmap));
	    // 设置朋友圈点击跳转的url
	    circleMedia.setTargetUrl(targetUrl);
	    mController.setShareMedia(circleMedia);
	    
	    
	    // 设置QQ空间分享内容
	    QZoneShareContent qzone = new QZoneShareContent();
	    qzone.setShareContent(content);
	    qzone.setTargetUrl(targetUrl);
	    qzone.setTitle(title);
	    qzone.setShareImage(new UMImage(mContext, bitmap));
	    mController.setShareMedia(qzone);
	    
	    

	    // SINA
	    
	    SinaShareContent sinaShareContent = new SinaShareContent();
	    sinaShareContent.setShareContent(content);
	    sinaShareContent.setTargetUrl(targetUrl);
	    // The Sina title has the link appended, e.g. title "Offer" with URL u becomes "Offer----
	    // u".
	    sinaShareContent.setTitle(title + "---- " + targetUrl);
	    sinaShareContent.setShareImage(new UMImage(mContext, bitmap));
	    mController.setShareMedia(sinaShareContent);
	    
	}

	private void configPlatforms() {
		// 添加QQ空间平台
		addQQQZonePlatform();
		
		// 添加微信、微信朋友圈平台
		addWXPlatform();
		
	}

	/**
	 * @功能描述 : 添加QQ空间平台支持
	 */
	private void addQQQZonePlatform() {
		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		// 添加QQ空间平台
		qZoneSsoHandler = new QZoneSsoHandler((Activity) mContext, appId, appKey);
		qZoneSsoHandler.addToSocialSDK();
	}

	/**
	 * @功能描述 : 添加微信平台分享
	 */
	private void addWXPlatform() {
		String appId = "YOUR_WEIXIN_APP_ID";
		String appSecret = "YOUR_WEIXIN_APP_SECRET";
		// 添加微信平台
		wxHandler = new UMWXHandler((Activity)mContext, appId, appSecret);
		// When called from the constructor, targetUrl is still null here.
		wxHandler.setTargetUrl(targetUrl);
		wxHandler.addToSocialSDK();

		// 支持微信朋友圈
		wxCircleHandler = new UMWXHandler((Activity)mContext, appId, appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}
	
	
public void performShare(SHARE_MEDIA platform){
		
	    mController.directShare(mContext, platform, new SocializeListeners.SnsPostListener() {

	        @Override
	        public void onStart() {
	        }
	        
	        @Override
	        public void onComplete(SHARE_MEDIA platform, int eCode,
	                SocializeEntity entity) {
	        	String showText = platform.toString();
	        	Log.e(TAG, "eCode==" + eCode);
			    // Only eCode 200 counts as success; any other code shows the failure text after
			    // the platform name.
			    if(eCode == 200){
			        showText += "平台分享成功";
			    }else{
			        showText += "平台分享失败";
			    }
			    
			    Toast.makeText(mContext, showText, Toast.LENGTH_SHORT).show();
			    
	        }
	        
	    });
	    
	}
}
