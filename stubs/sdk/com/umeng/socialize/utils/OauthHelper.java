// Stand-in for the Umeng social SDK, used because that sign-in/share service cannot be had here.
package com.umeng.socialize.utils;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

public final class OauthHelper {
    private OauthHelper() {
    }

    public static boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
        return false;
    }
}
