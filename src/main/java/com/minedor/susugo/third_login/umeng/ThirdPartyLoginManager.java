/*
 * Wraps the Umeng social SDK for signing in with WEIXIN or QQ. The constructor registers the
 * platform handlers once. thirdPartyLogin starts OAuth, and on success getUserInfo fetches the
 * profile and returns it, together with the uid, through ThirdPartyLoginCallback. logoutAll
 * deletes the stored authorisation for both platforms. Every SDK call uses mContext, which
 * getInstance replaces on each call, so calls should follow a getInstance with the current
 * context.
 */
package com.minedor.susugo.third_login.umeng;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.utils.OauthHelper;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide singleton. Each call keeps the context it passes; the first must be an Activity
 * because of the cast for the QQ handler.
 */
public class ThirdPartyLoginManager {

	private Context mContext;

	private static ThirdPartyLoginManager mThirdPartyLoginManager;

	private UMSocialService umController;

	private ThirdPartyLoginManager(Context context) {
		// 初始化上下文
		mContext = context;
		// 微信appid
		String appId = "YOUR_WEIXIN_APP_ID";
		// 微信app secret
		String appSecret = "YOUR_WEIXIN_APP_SECRET";
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(mContext, appId, appSecret);
		// Two WEIXIN handlers are registered, one for chats and one with setToCircle(true), and
		// refresh tokens are switched off for both.
		wxHandler.addToSocialSDK();
		wxHandler.setRefreshTokenAvailable(false);
		UMWXHandler wxCircleHandler = new UMWXHandler(mContext, appId, appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		wxCircleHandler.setRefreshTokenAvailable(false);
		// 初始化Controller
		umController = UMServiceFactory.getUMSocialService(Constants.DESCRIPTOR);

		// 给Controller加上QQ平台
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler((Activity) mContext, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();
	}
	
	public static ThirdPartyLoginManager getInstance(Context context) {
		if(mThirdPartyLoginManager == null) {
			mThirdPartyLoginManager = new ThirdPartyLoginManager(context);
		}
		// The context is replaced even on an existing instance, while the handlers keep the
		// context from the first call.
		mThirdPartyLoginManager.mContext = context;
		return mThirdPartyLoginManager;
	}

	public void thirdPartyLogin(SHARE_MEDIA share_media, final ThirdPartyLoginCallback callback) {
	    doOauthVerify(share_media, callback);
	}

	// ////////////来自第三方登陆//////////////

	/**
	 * 授权。如果授权成功，则获取用户信息</br>
	 * 
	 */
	public void doOauthVerify(final SHARE_MEDIA share_media, final ThirdPartyLoginCallback callback) {
		Log.e("SHARE_MEDIA", "" + share_media);
		// The result is only logged; authorisation runs whether or not a previous one exists.
		boolean isAuthenticated = OauthHelper.isAuthenticated(mContext, share_media);
		Log.e("isAuthenticated", "" + isAuthenticated);
		umController.doOauthVerify(mContext, share_media, new SocializeListeners.UMAuthListener() {

			@Override
			public void onStart(SHARE_MEDIA platform) {
				System.out.println("---------------------授权开始---------------------");
				callback.onStart();
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				e.printStackTrace();
				System.out.println("---------------------授权错误---------------------");
				callback.onUncomplete();
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				// A bundle without a uid triggers no callback at all, so the caller gets neither
				// onComplete nor onUncomplete.
				if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {

					// 打印授权返回的字段名
					Set<String> keySet = value.keySet();
					for (String key : keySet) {
						Log.e("onComplete Bundle", "key: " + key);
					}

					// 用户名、性别、用户头像等
					Map<String, String> minfo = new HashMap<String, String>();
					// The uid goes in first; profile fields are added to the same map later, and a
					// profile key named uid would overwrite it.
					minfo.put("uid", value.getString("uid"));
					// 获取用户信息
					getUserInfo(share_media, minfo, callback);

				}
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				System.out.println("---------------------授权取消---------------------");
				callback.onUncomplete();
			}
		});
	}

	/**
	 * 获取授权平台的用户信息</br>
	 * 
	 */
	private void getUserInfo(SHARE_MEDIA share_media, final Map<String, String> minfo, final ThirdPartyLoginCallback callback) {
		umController.getPlatformInfo(mContext, share_media, new SocializeListeners.UMDataListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(int status, Map<String, Object> info) {
				// With status 200 and data, every field is copied as a string into minfo. Any
				// other result still calls onComplete, with only the uid.
				if (status == 200 && info != null) {
					StringBuilder sb = new StringBuilder();
					Set<String> keys = info.keySet();
					for (String key : keys) {
						sb.append(key + "  =  " + info.get(key).toString() + "\r\n");
						minfo.put(key, info.get(key).toString());
					}
					Log.e("TestData", sb.toString());
				} else {
					Log.e("TestData", "发生错误：" + status);
				}
				callback.onComplete(minfo);
			}
		});
	}

	/**
	 * 删除授权
	 */
	public void logoutAll() {
		// Results are only logged; no callback reports them.
		deleteOneOauth(SHARE_MEDIA.WEIXIN);
		deleteOneOauth(SHARE_MEDIA.QQ);
	}
	
	private void deleteOneOauth(SHARE_MEDIA share_media) {
		umController.deleteOauth(mContext, share_media, new SocializeListeners.SocializeClientListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(int status, SocializeEntity entity) {
				Log.e("deleteOneOauth", (status == 200 ? "删除成功" : "删除失败"));
			}
		});
	}

	/**
	 * onStart when authorisation begins, onComplete with the uid plus any profile fields,
	 * onUncomplete on cancel or error.
	 */
	public interface ThirdPartyLoginCallback {

		void onStart();

		void onComplete(Map<String, String> userInfo);

		void onUncomplete();
	}

}
