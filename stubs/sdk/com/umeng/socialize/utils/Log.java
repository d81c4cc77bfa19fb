// Stand-in for the Umeng social SDK, used because that sign-in/share service cannot be had here.
package com.umeng.socialize.utils;

public final class Log {
    public static boolean LOG = true;

    private Log() {
    }

    public static void e(String tag, String msg) {
        if (LOG) {
            android.util.Log.e(tag, String.valueOf(msg));
        }
    }
}
