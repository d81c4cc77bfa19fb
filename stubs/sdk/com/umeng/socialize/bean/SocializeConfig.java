// Stand-in for the Umeng social SDK, used because that sign-in/share service cannot be had here.
package com.umeng.socialize.bean;

import android.util.SparseArray;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
    private static final SocializeConfig INSTANCE = new SocializeConfig();

    private final SparseArray<UMSsoHandler> handlers = new SparseArray<UMSsoHandler>();

    public static SocializeConfig getSocializeConfig() {
        return INSTANCE;
    }

    public synchronized void setSsoHandler(UMSsoHandler handler) {
        handlers.put(handler.getRequestCode(), handler);
    }

    public synchronized UMSsoHandler getSsoHandler(int requestCode) {
        return handlers.get(requestCode);
    }
}
