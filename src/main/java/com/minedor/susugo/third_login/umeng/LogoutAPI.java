/*
 * Revokes a Weibo OAuth2 access token by posting to the revoke endpoint; the app key and token are
 * handed to the AbsOpenAPI base class.
 */
package com.minedor.susugo.third_login.umeng;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

public class LogoutAPI extends AbsOpenAPI {
    private static final String REVOKE_OAUTH_URL = "https://api.weibo.com/oauth2/revokeoauth2";

    public LogoutAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    /**
     * 退出登录接口。
     *
     * @param listener 异步请求回调接口
     */
    public void logout(RequestListener listener) {
        // Only the app key is set explicitly; the result arrives asynchronously through the
        // listener.
        WeiboParameters params = new WeiboParameters(mAppKey);
        requestAsync(REVOKE_OAUTH_URL, params, "POST", listener);
    }
}
