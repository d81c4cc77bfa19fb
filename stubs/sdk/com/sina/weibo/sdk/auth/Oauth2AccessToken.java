// Stand-in for the Sina Weibo SDK, used because that sign-in/share service cannot be had here.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String uid = "";
    private String token = "";
    private long expiresTime;

    public Oauth2AccessToken() {
    }

    // Never null: a missing bundle or field gives an empty, invalid token. expires_in is in seconds.
    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        Oauth2AccessToken t = new Oauth2AccessToken();
        if (bundle != null) {
            t.setUid(bundle.getString("uid"));
            t.setToken(bundle.getString("access_token"));
            String expiresIn = bundle.getString("expires_in");
            if (!TextUtils.isEmpty(expiresIn)) {
                try {
                    t.setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn.trim()) * 1000L);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return t;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid == null ? "" : uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token == null ? "" : token;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }
}
