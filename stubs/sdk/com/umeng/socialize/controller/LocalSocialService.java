// Stand-in for the Umeng social SDK, used because that sign-in/share service cannot be had here.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.ShareContent;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;
import java.util.Map;

// Answers locally: the signed-in account comes from stub.signin.uid / stub.signin.nickname / stub.signin.head.
class LocalSocialService implements UMSocialService {
    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private final SocializeEntity entity = new SocializeEntity();

    private static String uid() {
        String uid = System.getProperty("stub.signin.uid");
        return TextUtils.isEmpty(uid) ? null : uid;
    }

    @Override
    public SocializeConfig getConfig() {
        return SocializeConfig.getSocializeConfig();
    }

    @Override
    public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        final String uid = uid();
        main().post(new Runnable() {
            @Override
            public void run() {
                if (uid == null) {
                    listener.onCancel(platform);
                    return;
                }
                Bundle value = new Bundle();
                value.putString("uid", uid);
                listener.onComplete(value, platform);
            }
        });
    }

    @Override
    public void getPlatformInfo(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
        listener.onStart();
        final String uid = uid();
        final String nickname = System.getProperty("stub.signin.nickname", "");
        final String head = System.getProperty("stub.signin.head", "");
        main().post(new Runnable() {
            @Override
            public void run() {
                if (uid == null) {
                    listener.onComplete(401, null);
                    return;
                }
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("uid", uid);
                if (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
                    info.put("nickname", nickname);
                    info.put("headimgurl", head);
                } else {
                    info.put("screen_name", nickname);
                    info.put("profile_image_url", head);
                }
                listener.onComplete(200, info);
            }
        });
    }

    @Override
    public void deleteOauth(Context context, SHARE_MEDIA platform, final SocializeListeners.SocializeClientListener listener) {
        listener.onStart();
        main().post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(200, entity);
            }
        });
    }

    @Override
    public void directShare(Context context, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener) {
        // Nothing is posted to the platform: the listener always gets code 200, whereas the real
        // service sends the share and reports its outcome.
        listener.onStart();
        main().post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, 200, entity);
            }
        });
    }

    /**
     * These setters drop their argument, while the real service keeps the content for the next
     * share.
     */
    @Override
    public void setShareContent(String content) {
    }

    @Override
    public void setShareImage(UMImage image) {
    }

    @Override
    public void setShareMedia(ShareContent content) {
    }
}
