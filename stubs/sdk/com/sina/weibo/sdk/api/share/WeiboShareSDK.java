// Stand-in for the Sina Weibo SDK, used because that sign-in/share service cannot be had here.
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public final class WeiboShareSDK {
    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new LocalWeiboShareAPI();
    }
}
