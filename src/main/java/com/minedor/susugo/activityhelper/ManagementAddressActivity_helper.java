/*
 * Sends address-deletion and set-default requests to the server and reports each outcome to an
 * Android Handler as a message code. getInstance stores the handler in a static field used by the
 * lazily created single instance, so it must be called before either request method, and replies
 * go to whichever handler was passed last. Each request puts its ids in a JSON object, builds a
 * URL with URLUtil, posts it through NetworkUtil and sends 1000 or 1001 for delete, 1002 or 1003
 * for default.
 */
package com.minedor.susugo.activityhelper;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.ReceiptAddress;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagementAddressActivity_helper {
    public static ManagementAddressActivity_helper mInstance = null;

    /**
     * Static, so a later getInstance call replaces the target for replies to requests still in
     * flight.
     */
    static Handler mHandler = null;

    private ManagementAddressActivity_helper() {

    }

    public static ManagementAddressActivity_helper getInstance(Handler handler) {
        mHandler = handler;
        if (mInstance == null) {
            mInstance = new ManagementAddressActivity_helper();
        }
        return mInstance;
    }

    public void deleteAddress(String addrid) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("addrid", addrid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = URLUtil.createURL(AppData.DELETE_ADDRESS, jobj);

        Log.e("url", url);
        final Message msg = new Message();
        NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            @Override
            public void getResult(boolean isSuccess, String Result) {

                if (isSuccess) {
                    msg.what = 1000;
                    mHandler.sendMessage(msg);
                } else {
                    // 处理错误
                    msg.what = 1001;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    public void defaultAddress(String userid, final ReceiptAddress receiptAddress) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("addrid", receiptAddress.getAddrid());
            jobj.put("userid", userid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = URLUtil.createURL(AppData.DEFAULT_ADDRESS, jobj);

        final Message msg = new Message();
        NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            @Override
            public void getResult(boolean isSuccess, String Result) {

                if (isSuccess) {
                    msg.what = 1002;
                    // Updated before the message is sent, so the handler already sees the new
                    // default when it gets 1002; on failure the stored default is left unchanged.
                    AppData.updateDefaultAddr(receiptAddress);
                    mHandler.sendMessage(msg);
                } else {
                    // 处理错误
                    msg.what = 1003;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }
}
