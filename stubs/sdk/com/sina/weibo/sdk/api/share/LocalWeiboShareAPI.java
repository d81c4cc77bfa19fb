// Stand-in for the Sina Weibo SDK, used because that sign-in/share service cannot be had here.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

// Every share succeeds: the reply (errCode 0) comes back in an intent that brings the sharing activity to the front.
class LocalWeiboShareAPI implements IWeiboShareAPI {
    private static final String ERR_CODE = "_weibo_resp_errcode", TRANSACTION = "_weibo_transaction";

    @Override
    public boolean registerApp() {
        return true;
    }

    @Override
    public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
        if (!intent.hasExtra(ERR_CODE)) {
            return false;
        }
        handler.onResponse(new BaseResponse(intent.getIntExtra(ERR_CODE, 0), intent.getStringExtra(TRANSACTION)));
        return true;
    }

    @Override
    public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request,
                               AuthInfo authInfo, String token, WeiboAuthListener listener) {
        activity.startActivity(new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(ERR_CODE, BaseResponse.ERR_OK).putExtra(TRANSACTION, request.transaction));
        return true;
    }
}
