// Stand-in for the Sina Weibo SDK, used because that sign-in/share service cannot be had here.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse response);
    }
}
