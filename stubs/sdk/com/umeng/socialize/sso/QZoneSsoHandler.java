// Stand-in for the Umeng social SDK, used because that sign-in/share service cannot be had here.
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {
    public static final int REQUEST_CODE = 5658;

    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
        super(activity, appId, appKey, REQUEST_CODE);
    }
}
