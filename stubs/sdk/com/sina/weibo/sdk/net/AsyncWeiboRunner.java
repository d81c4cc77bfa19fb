// Stand-in for the Sina Weibo SDK, used because that sign-in/share service cannot be had here.
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

// No network: users/show.json answers from stub.signin.uid / .nickname / .head, revokeoauth2 answers success.
public final class AsyncWeiboRunner {
    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private AsyncWeiboRunner() {
    }

    /**
     * Context and httpMethod are ignored and nothing is sent here, while the real SDK runner
     * performs the HTTP request and hands the server's response text to the listener.
     */
    public static void requestAsync(Context context, final String url, final WeiboParameters params,
                                    String httpMethod, final RequestListener listener) {
        String answered;
        try {
            answered = answer(url, params, System.getProperty("stub.signin.uid"),
                    System.getProperty("stub.signin.nickname", ""), System.getProperty("stub.signin.head", ""));
        } catch (JSONException e) {
            answered = null;
        }
        final String reply = answered;
        main().post(new Runnable() {
            @Override
            public void run() {
                if (reply == null) {
                    listener.onWeiboException(new WeiboException("request failed: " + url));
                } else {
                    listener.onComplete(reply);
                }
            }
        });
    }

    private static String answer(String url, WeiboParameters params, String uid, String nickname, String head)
            throws JSONException {
        if (url == null) {
            return null;
        }
        if (url.endsWith("users/show.json")) {
            String asked = params == null ? null : params.get("uid");
            if (TextUtils.isEmpty(uid) || !uid.equals(asked)) {
                return null;
            }
            JSONObject user = new JSONObject();
            user.put("idstr", uid);
            user.put("screen_name", nickname);
            user.put("profile_image_url", head);
            return user.toString();
        }
        if (url.endsWith("revokeoauth2")) {
            return new JSONObject().put("result", "true").toString();
        }
        return null;
    }
}
