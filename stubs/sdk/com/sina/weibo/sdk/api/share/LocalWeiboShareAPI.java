// Stand-in for the Sina Weibo SDK, used because that sign-in/share service cannot be had here.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

// Every share succeeds: sendRequest keeps one pending errCode-0 reply, handed to the next handleWeiboResponse handler.
class LocalWeiboShareAPI implements IWeiboShareAPI {
    private final String appKey;
    private boolean registered;
    private BaseResponse pending;

    LocalWeiboShareAPI(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public boolean registerApp() {
        registered = true;
        return true;
    }

    @Override
    public synchronized boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
        if (handler == null || pending == null) {
            return false;
        }
        BaseResponse response = pending;
        pending = null;
        handler.onResponse(response);
        return true;
    }

    @Override
    public synchronized boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request,
                                            AuthInfo authInfo, String token, WeiboAuthListener listener) {
        if (request == null) {
            return false;
        }
        pending = new BaseResponse(BaseResponse.ERR_OK, request.transaction);
        return true;
    }
}
