// Stand-in for the Sina Weibo SDK, used because that sign-in/share service cannot be had here.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public String defaultText;

    public void setThumbImage(Bitmap bitmap) {
    }
}
