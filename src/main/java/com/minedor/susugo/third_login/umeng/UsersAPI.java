/*
 * Wraps the Weibo users/show endpoint. show packs the app key and uid into parameters and issues
 * an async GET through AbsOpenAPI, which appends the access token.
 */
package com.minedor.susugo.third_login.umeng;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * 微博用户接口。
 */
public class UsersAPI extends AbsOpenAPI {
    private static final String SHOW_URL = "https://api.weibo.com/2/users/show.json";

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    /**
     * 根据用户 uid 获取用户信息（返回 JSON 含 screen_name、idstr、profile_image_url）。
     */
    public void show(long uid, RequestListener listener) {
        // The parameters are created with the app key, and the uid is sent as decimal text.
        WeiboParameters params = new WeiboParameters(mAppKey);
        params.put("uid", String.valueOf(uid));
        requestAsync(SHOW_URL, params, "GET", listener);
    }
}
