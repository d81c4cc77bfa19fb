// Stand-in for the Sina Weibo SDK, used because that sign-in/share service cannot be had here.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

// Authorizes the account named by stub.signin.uid (cancels when unset); the token lasts one day.
public class SsoHandler {
    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    public void authorizeClientSso(final WeiboAuthListener listener) {
        final String uid = System.getProperty("stub.signin.uid");
        main().post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(uid)) {
                    listener.onCancel();
                    return;
                }
                Bundle values = new Bundle();
                values.putString("uid", uid);
                values.putString("access_token", "stub-token-" + uid);
                values.putString("expires_in", "86400");
                listener.onComplete(values);
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
