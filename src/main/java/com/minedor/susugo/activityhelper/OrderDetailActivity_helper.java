/*
 * Carries out order actions from the order detail screen: loading an order, cancelling, paying,
 * sending a reminder, confirming receipt and changing the price. Each is a POST request whose
 * reply carries an integer flag, and 0 is treated as success. Results reach the screen either as a
 * toast on the stored context or as a Message whose arg1 (not what) holds one of the codes below;
 * some actions only toast. The singleton keeps one context and one handler, so setHandler must run
 * before any request, and the latest call decides which screen gets the replies.
 */
package com.minedor.susugo.activityhelper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.OrderDetailActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Order;
import com.minedor.susugo.model.Product;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.ToastUtil;
import com.minedor.susugo.utils.URLUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity_helper {
    private static OrderDetailActivity_helper mInstance = null;

    /**
     * These codes are placed in msg.arg1; every message built here leaves msg.what at 0.
     */
    public static final int WHAT_ORDER = 1;
    public static final int CANCEL_ORDER_SUCCESS = 1001;
    public static final int CANCEL_ORDER_FAIL = 1002;
    public static final int PAY_SUCCESS = 1003;
    public static final int PAY_FAIL = 1004;
    public static final int RECEIPT_SUCCESS = 1005;
    public static final int MODIFY_SUCCESS = 1006;

    /**
     * Read inside network callbacks, so the values current when a reply arrives are used, not
     * those from request time.
     */
    private Context mContext;
    private Handler mHandler;

    private OrderDetailActivity_helper() {
    }

    public static OrderDetailActivity_helper getInstance() {
        if (mInstance == null) {
            mInstance = new OrderDetailActivity_helper();
        }
        return mInstance;
    }

    public void setHandler(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Replaces only the context; the handler from the last setHandler call stays.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public void requestOrder(String id) {

        JSONObject json = new JSONObject();
        try {

            json.put("predetailid", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = URLUtil.createURL(
                AppData.ORDER_DETAIL, json
        );
        NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            @Override
            public void getResult(boolean isSuccess, String Result) {

                try {
                    // Result is parsed before isSuccess is checked, so a failed request whose
                    // Result is not JSON ends in the catch with nothing sent.
                    JSONObject json = new JSONObject(Result);
                    int flag = json.getInt("flag");
                    if (isSuccess && flag == 0) {
                        Type listType = new TypeToken<Order>() {
                        }.getType();
                        Gson gson = new Gson();
                        // The order comes from the detailinfo object and is sent in msg.obj with
                        // arg1 set to WHAT_ORDER; a non-zero flag sends nothing.
                        Product models = gson.fromJson(json.getJSONObject("detailinfo").toString(),
                                listType);
                        Message msg = new Message();
                        msg.arg1 = WHAT_ORDER;
                        msg.obj = models;
                        mHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 取消订单
     */
    public void cancleOrder(String id) {
        JSONObject json = new JSONObject();
        try {
            json.put("predetailid", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = URLUtil.createURL(
                AppData.CANCEL_ORDER2, json
        );

        NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            @Override
            public void getResult(boolean isSuccess, String Result) {
                try {
                    if (isSuccess) {
                        JSONObject json = new JSONObject(Result);
                        int flag = json.getInt("flag");
                        // On flag 0 the screen gets both a toast and a CANCEL_ORDER_SUCCESS
                        // message; other flags and failed requests produce neither.
                        if (flag == 0) {
                            ToastUtil.showToast(mContext, R.string.cancel_success);
                            Message msg = new Message();
                            msg.arg1 = CANCEL_ORDER_SUCCESS;
                            mHandler.sendMessage(msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same request, with the reason sent as predetailnote; this overload only shows a toast on
     * success and sends no message to the handler.
     */
    public void cancleOrder(String id, String reason) {
        JSONObject json = new JSONObject();
        try {
            json.put("predetailid", id);
            json.put("predetailnote", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = URLUtil.createURL(
                AppData.CANCEL_ORDER2, json
        );

        NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
            @Override
            public void getResult(boolean isSuccess, String Result) {
                try {
                    if (isSuccess) {
                        JSONObject json = new JSONObject(Result);
                        int flag = json.getInt("flag");
                        if (flag == 0) {
                            ToastUtil.showToast(mContext, R.string.cancel_success);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * paymentItem picks both the payment code and the endpoint: 1 posts to PAYRESIDUE, while 2 and
     * 3 both post to OBLIGATION with different paymentitem codes.
     */
    public void payment(String userId, String orderId, float price, int paymentItem, String note) {

        try {
            JSONObject json = new JSONObject();
            String url = null;
            json.put("userid", userId);
            json.put("usraccid", "");
            json.put("predetailid", orderId);
            // price goes into the JSON as a number; unlike in modifyOrderPrice, it is not rounded
            // here.
            json.put("paymentamount", price);
            json.put("paymentnote", note);

            switch (paymentItem) {
                case 1:
                    {
                        json.put("paymentitem", "01601");
                        url = URLUtil.createURL(AppData.PAYRESIDUE, json);
                    }
                    break;
                case 2:
                    {
                        json.put("paymentitem", "01602");
                        url = URLUtil
                                .createURL(AppData.OBLIGATION, json);
                    }
                    break;
                case 3:
                    {
                        json.put("paymentitem", "01603");
                        url = URLUtil
                                .createURL(AppData.OBLIGATION, json);
                    }
                    break;
            }

            NetworkUtil.loadData(1, url, new NetworkUtil.NetCallback() {
                @Override
                public void getResult(boolean isSuccess, String Result) {
                    if (isSuccess) {
                        try {
                            JSONObject json = new JSONObject(Result);
                            int flag = json.getInt("flag");
                            if (flag == 0) {
                                // Payment success only shows a toast and, when the stored context
                                // is the order detail screen, closes that screen; no message is
                                // sent to the handler.
                                ToastUtil.showToast(mContext, R.string.pay_success);

                                if (mContext instanceof OrderDetailActivity) {
                                    ((OrderDetailActivity) mContext)
                                            .finish();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 催货，发送通知
     */
    public void sendRemind(final String fromId, final String toId, final String fromName, final String toName, final String predetailid, final String msgType, final String roleMsgType) {
        try {
            // The sender and receiver ids and nicknames, the order id and both message-type codes
            // go unchanged into the notification request, and instancemsgobj has a fixed value.
            JSONObject json = new JSONObject();
            json.put("sendUserid", fromId);
            json.put("toUserid", toId);
            json.put("sellersnickname", fromName);
            json.put("usernickname", toName);
            json.put("predetailid", predetailid);
            json.put("msgtype", msgType);
            json.put("instancemsgtype", roleMsgType);
            json.put("instancemsgobj", "01702");

            String url = URLUtil.createURL(AppData.NOTIFICATION, json);
            NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
                @Override
                public void getResult(boolean isSuccess, String Result) {
                    // As in requestOrder, Result is parsed without checking isSuccess.
                    try {
                        JSONObject json = new JSONObject(Result);
                        int flag = json.getInt("flag");
                        // Flag 0 only shows a toast; any other flag sends arg1 set to PAY_FAIL to
                        // the handler.
                        if (flag == 0) {
                            ToastUtil.showToast(mContext, R.string.notification_success);
                        } else {
                            Message msg = new Message();
                            msg.arg1 = PAY_FAIL;
                            mHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 确认收货
     */
    public void notarizeReceipt(String id, String predetailid) {
        try {
            JSONObject json = new JSONObject();
            // id is sent as usersid together with the order id.
            json.put("usersid", id);
            json.put("predetailid", predetailid);

            String url = URLUtil.createURL(
                    AppData.NOTARIZE_RECEIPT, json
            );

            NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
                @Override
                public void getResult(boolean isSuccess, String Result) {
                    try {
                        JSONObject json = new JSONObject(Result);
                        int flag = json.getInt("flag");
                        // Only flag 0 reaches the handler, as RECEIPT_SUCCESS; other flags and
                        // unparsable replies send nothing.
                        if (flag == 0) {
                            Message msg = new Message();
                            msg.arg1 = RECEIPT_SUCCESS;
                            mHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 修改订单商品的价格
     */
    public void modifyOrderPrice(String predetailid, double orderProductPrice) {

        JSONObject json = new JSONObject();
        try {
            json.put("predetailid", predetailid);
            // The price is rounded half-up to two decimals before it is sent; for example 3.14159
            // becomes 3.14 and 19.999 becomes 20.0.
            BigDecimal b = new BigDecimal(orderProductPrice);
            double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .doubleValue();
            json.put("predetailprice", f1);

            String url = URLUtil
                    .createURL(AppData.MODIFY_ORDER_PRICE, json);

            NetworkUtil.loadData(NetworkUtil.METODO_POST, url, new NetworkUtil.NetCallback() {
                @Override
                public void getResult(boolean isSuccess, String Result) {
                    if (isSuccess) {

                        try {
                            JSONObject json = new JSONObject(Result);
                            // The cast unboxes the value, so flag must be an integer in the reply
                            // for this line to succeed.
                            int result = (int) json.get("flag");

                            // Flag 0 sends MODIFY_SUCCESS; nothing is sent for any other flag.
                            if (result == 0) {
                                Message msg = new Message();
                                msg.arg1 = MODIFY_SUCCESS;
                                mHandler.sendMessage(msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
