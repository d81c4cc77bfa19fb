/*
 * Base class for Weibo API wrappers. A subclass builds WeiboParameters and calls requestAsync,
 * which adds the stored token and hands the request to the SDK's async runner. The result
 * therefore arrives on the listener, not as a return value.
 */
package com.minedor.susugo.third_login.umeng;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * 微博 OpenAPI 的基类：保存 Context、AppKey 和 Token，异步请求时补上 access_token。
 */
public abstract class AbsOpenAPI {
    protected Context mContext;
    protected String mAppKey;
    protected Oauth2AccessToken mAccessToken;

    public AbsOpenAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        mContext = context;
        mAppKey = appKey;
        mAccessToken = accessToken;
    }

    /**
     * 异步请求，结果回调到 listener。
     *
     * @param httpMethod "GET" 或 "POST"
     */
    protected void requestAsync(String url, WeiboParameters params, String httpMethod,
            RequestListener listener) {
        // mAccessToken must be non-null when a request is made. This put also overwrites any
        // access_token the caller already placed in params.
        params.put("access_token", mAccessToken.getToken());
        AsyncWeiboRunner.requestAsync(mContext, url, params, httpMethod, listener);
    }
}
