/*
 * Persists a Weibo OAuth token across app restarts in a private SharedPreferences file.
 * writeAccessToken stores the uid, token and expiry, readAccessToken rebuilds an Oauth2AccessToken
 * from them, and clear wipes the file.
 */
package com.minedor.susugo.third_login.umeng;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 微博 Token 保存在 SharedPreferences 中：uid、access_token、过期时间。
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

    private static final String KEY_UID = "uid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_IN = "expires_in";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so a readAccessToken called right afterwards sees the new
        // values.
        pref.edit()
                .putString(KEY_UID, token.getUid())
                .putString(KEY_ACCESS_TOKEN, token.getToken())
                .putLong(KEY_EXPIRES_IN, token.getExpiresTime())
                .commit();
    }

    /**
     * 没有保存过 Token 时返回 null。
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Only the token's presence decides whether a token exists. A missing uid or expiry still
        // yields a token, using the defaults given below.
        String tokenStr = pref.getString(KEY_ACCESS_TOKEN, "");
        if (TextUtils.isEmpty(tokenStr)) {
            return null;
        }
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setUid(pref.getString(KEY_UID, ""));
        token.setToken(tokenStr);
        token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
        return token;
    }

    public static void clear(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Removes every key in this preferences file, not only the three token keys.
        pref.edit().clear().commit();
    }
}
