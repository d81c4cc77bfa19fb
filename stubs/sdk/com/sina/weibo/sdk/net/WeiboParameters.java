// Stand-in for the Sina Weibo SDK, used because that sign-in/share service cannot be had here.
package com.sina.weibo.sdk.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public WeiboParameters(String appKey) {
    }

    public void put(String key, String value) {
        params.put(key, value);
    }

    public String get(String key) {
        return params.get(key);
    }
}
