// Stand-in for the Sina Weibo SDK, used because that sign-in/share service cannot be had here.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public static final int ERR_OK = 0;

    public int errCode;
    public String transaction;

    public BaseResponse(int errCode, String transaction) {
        this.errCode = errCode;
        this.transaction = transaction;
    }
}
