/*
 * Wraps the Sina Weibo Android SDK for sign-in, profile lookup, logout and sharing behind one
 * shared instance. getInstance must be called first with an Activity context, because it stores
 * that context and rebuilds the SSO handler and share API that the other methods use. Profile
 * lookup reads the saved token and, if it is valid, queries the user's profile; otherwise it
 * starts client SSO, whose listener saves the new token and runs the lookup again. The host
 * Activity must forward its activity result to setAuthorizeCallBack and share-result intents to
 * handleWeiboResponse, so the SDK can report back through onResponse and the inner listeners.
 */
package com.minedor.susugo.third_login.umeng;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.utils.LogUtil;
import com.sina.weibo.sdk.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class WeiboThirdPartLoginManager implements IWeiboHandler.Response {
    private static final String TAG = "WeiboThirdPartLoginManager";
    /**
     * Comma-separated permission list passed to every AuthInfo built here; it sets what the SSO
     * grant covers.
     */
    static final String Constants_SCOPE = "email,direct_messages_read,direct_messages_write," +
            "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog,"
            + "invitation_write";
    static final String Constants_APP_KEY = "YOUR_WEIBO_APP_KEY";
    static final String Constants_REDIRECT_URL = "http://sns.whalecloud.com/sina2/callback";
    /**
     * Static and overwritten on every getInstance call, so all listeners and toasts use the
     * context from the most recent call.
     */
    static Context mContext;
    private static WeiboThirdPartLoginManager instance = null;
    private static SsoHandler mSsoHandler;
    private static IWeiboShareAPI mWeiboShareAPI;
    /**
     * Cached token, reloaded from AccessTokenKeeper at the start of weiboGetUserinfo and
     * weiboLogout, so stored state is what decides each branch.
     */
    Oauth2AccessToken mAccessToken;
    private UsersAPI mUsersAPI;

    private WeiboThirdPartLoginManager() {
        super();
    }

    /**
     * Only the instance is created once; the SSO handler and share API are rebuilt and the app
     * re-registered on every call, since SsoHandler is bound to the Activity passed in. The cast
     * makes a non-Activity context throw ClassCastException.
     */
    public static WeiboThirdPartLoginManager getInstance(Context mContext) {
        WeiboThirdPartLoginManager.mContext = mContext;
        if (instance == null)
            instance = new WeiboThirdPartLoginManager();
        AuthInfo mAuthInfo = new AuthInfo(mContext, Constants_APP_KEY,
                Constants_REDIRECT_URL, Constants_SCOPE);
        mSsoHandler = new SsoHandler((Activity) mContext, mAuthInfo);
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mContext, Constants_APP_KEY);
        mWeiboShareAPI.registerApp();
        return instance;
    }

    /**
     * Call this from the Activity that receives the share result intent; the SDK parses it and
     * calls onResponse on this object.
     */
    public void handleWeiboResponse(Intent intent) {
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    /**
     * Starts client SSO only when there is no valid cached token. The result arrives later in
     * AuthListener, which depends on setAuthorizeCallBack being called from the Activity.
     */
    private void authorize(WeiboCallBack weiboCallBack) {
        if (mAccessToken != null && mAccessToken.isSessionValid()) {
            Log.e(TAG, "AccessToken存在且没有过期");
        } else {
            Log.e(TAG, "AccessToken不存在");
            if (mSsoHandler != null)
                mSsoHandler.authorizeClientSso(new AuthListener(weiboCallBack));
        }
    }

    /**
     * Example flow: the first call finds no saved token, so authorize runs SSO; AuthListener saves
     * the token and calls this method again, which now takes the first branch and fetches the
     * profile. A stored uid that is not numeric makes parseLong throw NumberFormatException.
     */
    public void weiboGetUserinfo(WeiboCallBack weiboCallBack) {
        mAccessToken = AccessTokenKeeper.readAccessToken(mContext);
        if (null != mAccessToken && mAccessToken.isSessionValid()) {
            mUsersAPI = new UsersAPI(mContext, Constants_APP_KEY, mAccessToken);
            long uid = Long.parseLong(mAccessToken.getUid());
            MyRequestListener mListener = new MyRequestListener(weiboCallBack);
            mUsersAPI.show(uid, mListener);
        } else {
            authorize(weiboCallBack);
        }
    }

    /**
     * With a valid token, this asks the server to revoke it, and local storage is cleared only
     * when LogOutRequestListener sees a true result. An expired token is cleared at once. With no
     * stored token, nothing happens.
     */
    public void weiboLogout() {
        mAccessToken = AccessTokenKeeper.readAccessToken(mContext);
        if (null != mAccessToken && mAccessToken.isSessionValid()) {
            Log.e(TAG, "退出步骤2---------向weibo发送清除token请求---------");
            LogOutRequestListener mLogoutRequestListener = new LogOutRequestListener();
            LogoutAPI logoutAPI = new LogoutAPI(mContext, Constants_APP_KEY, mAccessToken);
            logoutAPI.logout(mLogoutRequestListener);
        } else if (mAccessToken != null && !mAccessToken.isSessionValid()) {
            Log.e(TAG, "退出步骤2---------token存在但过期了，清除sp中的数据---------");
            AccessTokenKeeper.clear(mContext);
            mAccessToken = null;
        }
    }

    /**
     * The title fills both the text object and the webpage default text. The same bitmap is used
     * as the image and as the thumbnail.
     */
    public void share(String title, Bitmap img, String content, String url) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = getTextObj(title);
        weiboMessage.imageObject = getImageObj(img);
        weiboMessage.mediaObject = getWebpageObj(url, title,content, img);

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds is used as the transaction id that pairs this request
        // with its response.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        AuthInfo authInfo = new AuthInfo(mContext, Constants_APP_KEY,
                Constants_REDIRECT_URL, Constants_SCOPE);
        // An empty token is passed when nothing is stored; any token the SDK returns through
        // onComplete is then written to storage.
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(mContext);
        String token = "";
        if (accessToken != null) {
            token = accessToken.getToken();
        }
        mWeiboShareAPI.sendRequest((Activity) mContext, request, authInfo, token, new WeiboAuthListener() {
            @Override
            public void onWeiboException(WeiboException arg0) {
            }

            @Override
            public void onComplete(Bundle bundle) {
                Toast.makeText(mContext, "---------发送请求消息到微博，唤起微博分享界面---------", Toast.LENGTH_SHORT).show();
                Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                AccessTokenKeeper.writeAccessToken(mContext, newToken);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private TextObject getTextObj(String title) {
        TextObject textObject = new TextObject();
        textObject.text = title;
        return textObject;
    }

    private ImageObject getImageObj(Bitmap bitmap) {
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(bitmap);
        return imageObject;
    }

    private WebpageObject getWebpageObj(String url, String title, String content, Bitmap bitmap) {
        WebpageObject mediaObject = new WebpageObject();
        // Each webpage object gets a fresh GUID as its identifier.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = title;
        mediaObject.description = content;
        mediaObject.setThumbImage(bitmap);
        mediaObject.actionUrl = url;
        mediaObject.defaultText = title;
        return mediaObject;
    }

    /**
     * Forward the Activity's activity result here. A null data intent is not passed on to the
     * handler.
     */
    public void setAuthorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (mSsoHandler != null) {
            Log.e(TAG, "授权5------最终步骤，当SSO 授权Activity退出时， 该函数被调用-----");
            if (data != null)
                mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Only codes 0 to 2 show a toast; any other code falls through the switch silently.
     */
    @Override
    public void onResponse(BaseResponse baseResp) {
        // 0: success, 1: cancelled, 2: failed
        switch (baseResp.errCode) {
            case 0:
                Toast.makeText(mContext, "新浪微博分享成功", Toast.LENGTH_LONG).show();
                break;
            case 1:
                Toast.makeText(mContext, "新浪微博分享取消", Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(mContext, "新浪微博分享失败", Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Receives the raw profile JSON string after a successful lookup. It is not called on
     * authorization or network failure.
     */
    public interface WeiboCallBack {
        void getResponse(String response);
    }

    /**
     * Carries the caller's callback through the SSO round trip, so the profile lookup can resume
     * with it once a token exists.
     */
    private class AuthListener implements WeiboAuthListener {
        WeiboCallBack weiboCallBack;

        public AuthListener(WeiboCallBack weiboCallBack) {
            this.weiboCallBack = weiboCallBack;
        }

        @Override
        @SuppressLint("NewApi")
        public void onComplete(Bundle values) {
            // This local token is separate from the field; the field is refreshed when
            // weiboGetUserinfo reads the token back from storage.
            Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            Set<String> set = values.keySet();
            for (String str : set) {
                Log.e(TAG, str);
            }
            // Only a valid token is saved and followed by the profile lookup. Otherwise nothing is
            // stored and the caller's callback is never called.
            if (mAccessToken.isSessionValid()) {
                AccessTokenKeeper.writeAccessToken(mContext, mAccessToken);
                weiboGetUserinfo(weiboCallBack); // 1 授权完成后--->开始 getUserinfo
            } else {
                String code = values.getString("code");
                String message = "授权失败";
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
            }
        }

        @Override
        public void onCancel() {
            Toast.makeText(mContext, "授权取消", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(mContext, "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    private class MyRequestListener implements RequestListener {
        WeiboCallBack weiboCallBack;

        public MyRequestListener(WeiboCallBack weiboCallBack) {
            this.weiboCallBack = weiboCallBack;
        }

        @Override
        public void onComplete(String response) {
            // Empty responses are ignored. If any of screen_name, idstr or profile_image_url is
            // missing, getString throws and the callback is skipped, so callers only receive
            // responses that contain all three fields.
            if (!TextUtils.isEmpty(response)) {
                LogUtil.e(TAG, response);
                Log.e(TAG, "response=" + response);
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                    String nickName = json.getString("screen_name");
                    String openId = json.getString("idstr");
                    String headimgurl = json.getString("profile_image_url");
                    if (weiboCallBack != null)
                        weiboCallBack.getResponse(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            // On a network or API error the user sees a toast, and the caller's callback is not
            // called.
            LogUtil.e(TAG, e.getMessage());
            Toast.makeText(mContext, "获取微博用户信息失败", Toast.LENGTH_LONG).show();
        }

    }

    private class LogOutRequestListener implements RequestListener {
        @Override
        public void onComplete(String response) {
            // The token is cleared only when the reply's result field equals true, ignoring case.
            // Any other reply, a parse error or an exception leaves the stored token in place.
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String result = obj.getString("result");
                    if ("true".equalsIgnoreCase(result)) {
                        Log.e(TAG, "退出步骤3---------监听weibo返回后清除数据和token");
                        AccessTokenKeeper.clear(mContext);
                        mAccessToken = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {

        }
    }

}
