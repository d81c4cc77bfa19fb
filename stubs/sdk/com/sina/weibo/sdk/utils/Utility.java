// Stand-in for the Sina Weibo SDK, used because that sign-in/share service cannot be had here.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public final class Utility {
    private Utility() {
    }

    public static String generateGUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
