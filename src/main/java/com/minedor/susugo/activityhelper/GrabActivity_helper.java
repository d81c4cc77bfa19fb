/*
 * Builds a grab order from the product, quantity, note and address chosen on the grab screen,
 * posts it, and hands the server's order back to that screen's handler. setHandler must run first,
 * because the callback uses the stored handler and context. Since this is a singleton, the latest
 * setHandler call decides where replies go.
 */
package com.minedor.susugo.activityhelper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.minedor.susugo.activity.GrabActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Order;
import com.minedor.susugo.model.Product;
import com.minedor.susugo.model.ReceiptAddress;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.ToastUtil;
import com.minedor.susugo.utils.URLUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GrabActivity_helper {

    static GrabActivity_helper mInstance = null;
    Handler mHandler = null;
    Context mContext = null;

    private GrabActivity_helper() {
    }

    public static GrabActivity_helper getInstance() {
        if (mInstance == null) {
            mInstance = new GrabActivity_helper();
        }
        return mInstance;
    }

    public void setHandler(Handler handler, Context context) {
        this.mHandler = handler;
        this.mContext = context;
    }

    /**
     * data must hold a Product under product, an Integer under count, a String under note and a
     * ReceiptAddress under receipt. A missing count fails the int cast with NullPointerException,
     * and a missing product or receipt fails when its getters run.
     */
    public void commitGrabProduct(Map<String, Object> data) {
        Product product = (Product) data.get("product");
        int count = (int) data.get("count");
        String note = (String) data.get("note");
        ReceiptAddress receipt = (ReceiptAddress) data.get("receipt");

        JSONObject json = new JSONObject();
        try {
            // AppData.currUser must be non-null for these two fields.
            json.put("usersid", AppData.currUser.userid);
            json.put("usernickname", AppData.currUser.usernickname);
            json.put("preorderid", product.getPreorderid());
            json.put("predetailqty", count);
            // Address parts are joined with no separator; for example province P, city C, district
            // D and street S give PCDS.
            json.put("predetailaddress", receipt.getAddrprovince() + receipt.getAddrcity() + receipt.getAddrdistrict() + receipt.getAddr());
            json.put("userphone", receipt.getUserphone());
            json.put("username", receipt.getUsername());
            json.put("postcode", receipt.getAddrzipcode());
            json.put("predetailnote", note);
            json.put("commoditytitle", product.getCommoditytitle());
            json.put("predetailprice", product.getBuyingunitprice());
            json.put("sellersnickname", product.getUsernickname());

            json.put("userSessionID", AppData.userSessionId);
            Log.e("json", json.toString());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String url = URLUtil.createURL(
                AppData.GRAB_PRODUCT, json);

        NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            @Override
            public void getResult(boolean isSuccess, String Result) {
                if (isSuccess) {

                    try {
                        Type listType = new TypeToken<Order>() {
                        }.getType();
                        JSONObject json = new JSONObject(
                                Result);
                        Message msg = new Message();
                        msg.what = GrabActivity.REQUEST_GRAB_CODE;
                        Gson gson = new Gson();
                        // The order is read from the predetail object; if that key is absent,
                        // getJSONObject throws and neither the message nor the toast below
                        // happens.
                        Order models = gson.fromJson(
                                json.getJSONObject("predetail")
                                        .toString(), listType);

                        msg.obj = models;
                        // The server flag goes into arg1, so the screen receives msg.obj whatever
                        // the flag is and must check arg1 to tell success (0) from a rejected
                        // grab.
                        msg.arg1 = json.getInt("flag");
                        mHandler.sendMessage(msg);

                        // A non-zero flag also shows the server's msg text as a toast, after the
                        // message has already been queued.
                        if (json.getInt("flag") != 0) {
                            ToastUtil.showToast(mContext, json.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }
}
