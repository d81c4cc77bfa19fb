// Stand-in for the Umeng social SDK, used because that sign-in/share service cannot be had here.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.ShareContent;
import com.umeng.socialize.media.UMImage;

/**
 * Declares only the calls this app makes, fewer than the real Umeng service interface offers.
 */
public interface UMSocialService {
    SocializeConfig getConfig();

    void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener);

    void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener);

    void deleteOauth(Context context, SHARE_MEDIA platform, SocializeListeners.SocializeClientListener listener);

    void directShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener);

    void setShareContent(String content);

    void setShareImage(UMImage image);

    void setShareMedia(ShareContent content);
}
