/*
 * Fetches the current user's receipt addresses from the server and passes them to an Android
 * Handler as a LinkedList of ReceiptAddress in a message with code 1000. requestReceiptAddressJson
 * stores the handler on the lazily created single instance, posts the user id through NetworkUtil,
 * and on success parses the reply's addrlist field with Gson. A failed request sends no message.
 */
package com.minedor.susugo.activityhelper;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.ReceiptAddress;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptAddressActivity_helper {
    static ReceiptAddressActivity_helper mInstance = null;
    // 提供接口给Activity实现线程切换
    private Handler mHandler = null;

    private ReceiptAddressActivity_helper() {

    }

    public static ReceiptAddressActivity_helper getInstance() {
        if (mInstance == null) {
            mInstance = new ReceiptAddressActivity_helper();
        }
        return mInstance;
    }

    // 请求地址数据
    public void requestReceiptAddressJson(Handler handler) {
        // Kept on the shared instance, so a second request replaces the handler that receives the
        // reply to the first.
        mHandler = handler;
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("userid", AppData.currUser.userid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = URLUtil.createURL(AppData.QUERY_USER_ADDR, jobj);

        Log.e("url", "url = " + url);
        NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            @Override
            public void getResult(boolean isSuccess, String Result) {
                if (isSuccess) {
                    //  网络请求成功展示数据
                    getReceiptAddressModel(Result);
                }
            }
        });
    }

    private void getReceiptAddressModel(String json) {
        String addrResult = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            // If the reply is not a JSON object or has no addrlist string, the exception is only
            // printed and addrResult stays null.
            addrResult = jsonObject.getString("addrlist");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Type listType = new TypeToken<LinkedList<ReceiptAddress>>() {
        }.getType();
        Gson gson = new Gson();
        // A null addrResult makes Gson return null, so the message sent below can carry a null
        // obj, which the receiving handler has to accept.
        LinkedList<ReceiptAddress> models = gson.fromJson(addrResult, listType);
        Message msg = new Message();
        msg.obj = models;
        msg.what = 1000;
        mHandler.sendMessage(msg);

        // 没有地址列表时 models 为 null
        if (models != null) {
            for (ReceiptAddress receiptAddress : models) {
                Log.e("receiptAddress", receiptAddress.toString());
            }
        }
    }
}
