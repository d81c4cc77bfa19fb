/*
 * Wraps the address endpoints (add, edit, list, delete and set default) as asynchronous POST
 * requests. Each server reply becomes a Message whose what is one of the codes below, and any
 * result data travels in msg.obj. Every reply goes to the handler registered last through
 * BaseController.start. A screen must therefore call start before issuing a request and end when
 * it leaves, or the reply reaches whichever screen is then last. Request parameters are packed
 * into the URL by URLUtil.createURL.
 */
package com.minedor.susugo.activityhelper;

import android.content.res.Resources;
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

public class AddressController extends BaseController {

    /**
     * These codes are read from msg.what by whichever handler receives the reply, and the same
     * numeric values are used by other helpers for other meanings.
     */
    public static final int ADD_ADDRESS_SUCCESS = 1000;//添加地址成功
    public static final int UPDATE_ADDRESS_SUCCESS = 1001;//修改地址成功
    public static final int NETWORK_EXCEPTION = 1002;//网络异常
    public static final int GET_ADDRESS_SUCCESS = 1003;//获取地址成功
    public static final int HANDLER_WHAT_DELETE_SUCCESS = 1004;//删除地址成功
    public static final int HANDLER_WHAT_DELETE_FAIL = 1005;//删除地址失败
    public static final int HANDLER_WHAT_DEFAULT_SUCCESS = 1006;//默认地址设置成功
    public static final int HANDLER_WHAT_DEFAULT_FAIL = 1007;//默认地址设置失败

    /**
     * Typed as BaseController, so getInstance casts it back; it is created on the first call and
     * never reset.
     */
    private static BaseController mInstance = null;

    private AddressController() {
    }

    public static AddressController getInstance() {
        if (mInstance == null) {
            mInstance = new AddressController();
        }
        return (AddressController) mInstance;
    }

    /**
     * 添加地址
     */
    public void addAddr(JSONObject json) {
        String url = URLUtil.createURL(
                AppData.ADD_ADDRESS_URL, json);
        NetworkUtil.loadDataWithError(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            @Override
            public void getResult(boolean isSuccess, String Result) {
                // Only the transport outcome is checked: the response body is not read, so any
                // reply that arrives counts as ADD_ADDRESS_SUCCESS.
                if (isSuccess) {
                    Message msg = new Message();
                    msg.what = ADD_ADDRESS_SUCCESS;
                    // getLast throws NoSuchElementException when no handler is registered, so
                    // start must have been called before the reply arrives.
                    mHandlers.getLast().sendMessage(msg);
                } else {
                    //网络异常
                    Message msg = new Message();
                    msg.what = NETWORK_EXCEPTION;
                    mHandlers.getLast().sendMessage(msg);
                }
            }
        });

    }

    /**
     * 编辑地址
     */
    public void updataAddr(JSONObject json) {
        String url = URLUtil.createURL(
                AppData.UPDATA_ADDRESS, json);
        Log.e("url", url);
        NetworkUtil.loadDataWithError(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            @Override
            public void getResult(boolean isSuccess, String Result) {
                try {
                    if (isSuccess) {
                        JSONObject jsonObject = new JSONObject(Result);

                        int flag = jsonObject.getInt("flag");
                        // A flag of 0 marks success; any other flag is reported with the same
                        // NETWORK_EXCEPTION code as a failed request, so the handler cannot tell
                        // the two apart.
                        if (flag == 0) {
                            //修改地址成功
                            Message msg = new Message();
                            msg.what = AddressController.UPDATE_ADDRESS_SUCCESS;
                            mHandlers.getLast().sendMessage(msg);
                        } else {
                            //修改地址失败
                            Message msg = new Message();
                            msg.what = AddressController.NETWORK_EXCEPTION;
                            mHandlers.getLast().sendMessage(msg);
                        }

                    } else {
                        //网络异常
                        Message msg = new Message();
                        msg.what = AddressController.NETWORK_EXCEPTION;
                        mHandlers.getLast().sendMessage(msg);
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    // A reply that is not JSON or lacks flag ends here, and no message is sent.
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 收货地址查询
     */
    public void requestReceiptAddressJson() {
        JSONObject jobj = new JSONObject();
        try {
            // Requires AppData.currUser to be non-null.
            jobj.put("userid", AppData.currUser.userid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = URLUtil.createURL(AppData.QUERY_USER_ADDR,
                jobj);

        Log.e("url", "url = " + url);

        NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            @Override
            public void getResult(boolean isSuccess, String Result) {
                // A failed request sends nothing, so the caller receives neither
                // GET_ADDRESS_SUCCESS nor an error code.
                if (isSuccess) {
                    getReceiptAddressModel(Result);
                }

            }
        });
    }

    /**
     * 收货地址查询
     */
    private void getReceiptAddressModel(String json) {
        JSONObject jobj;
        String addrResult = null;
        try {
            jobj = new JSONObject(json);
            // Android's getString hands back the addrlist value as JSON text, which Gson parses
            // below; if the key is missing the method returns without sending a message.
            addrResult = jobj.getString("addrlist");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // ReceiptAddress objects instead of plain maps.
        Type listType = new TypeToken<LinkedList<ReceiptAddress>>() {
        }.getType();
        Gson gson = new Gson();
        LinkedList<ReceiptAddress> models = gson.
                fromJson(addrResult, listType);

        Message msg = new Message();
        // The handler must cast msg.obj back to LinkedList<ReceiptAddress>.
        msg.obj = models;
        msg.what = GET_ADDRESS_SUCCESS;
        mHandlers.getLast().sendMessage(msg);
    }

    /**
     * 删除收货地址查询
     */
    public void deleteAddress(String addrid) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("addrid", addrid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = URLUtil.createURL(
                AppData.DELETE_ADDRESS, jobj);
        Log.e("url", url);
        // Created before the request and captured by the callback, which sets what once the
        // outcome is known; either branch sends it once.
        final Message msg = new Message();

        NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            @Override
            public void getResult(boolean isSuccess, String Result) {
                // As in addAddr, only transport success is checked and the reply body is not read.
                if (isSuccess) {
                    msg.what = HANDLER_WHAT_DELETE_SUCCESS;
                    mHandlers.getLast().sendMessage(msg);
                } else {
                    msg.what = HANDLER_WHAT_DELETE_FAIL;
                    mHandlers.getLast().sendMessage(msg);
                }

            }
        });
    }

    /**
     * 默认地址设置
     */
    public void defaultAddress(String userid, final ReceiptAddress receiptAddress) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("addrid", receiptAddress.getAddrid());
            jobj.put("userid", userid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = URLUtil.createURL(
                AppData.DEFAULT_ADDRESS, jobj);
        final Message msg = new Message();

        NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            @Override
            public void getResult(boolean isSuccess, String Result) {

                if (isSuccess) {
                    msg.what = HANDLER_WHAT_DEFAULT_SUCCESS;
                    // updateDefaultAddr runs before the handler is notified, so its effect is
                    // already in place when the screen reacts to HANDLER_WHAT_DEFAULT_SUCCESS.
                    AppData.updateDefaultAddr(receiptAddress);
                    mHandlers.getLast().sendMessage(msg);
                } else {
                    msg.what = HANDLER_WHAT_DEFAULT_FAIL;
                    mHandlers.getLast().sendMessage(msg);
                }

            }
        });
    }
}
