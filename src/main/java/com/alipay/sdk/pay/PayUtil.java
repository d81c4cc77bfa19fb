/*
 * Starts an Alipay payment for an order and reports the outcome through a caller-supplied
 * callback. The public pay entry stores the order id and callback in static fields, then
 * getSignByOrderAndPay sends the order's amount to the server to be signed. A signed string in the
 * reply goes to the private pay, which runs the blocking PayTask on a new thread and posts the
 * result to mHandler. mHandler reads the status and calls the stored callback. Because the order
 * id and callback are single static slots, a second payment started before the first finishes
 * replaces them.
 */
package com.alipay.sdk.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.minedor.susugo.R;
import com.minedor.susugo.activity.BaseActivity;
import com.minedor.susugo.app.AppData;
import com.minedor.susugo.model.Order;
import com.minedor.susugo.utils.NetworkUtil;
import com.minedor.susugo.utils.URLUtil;
import com.alipay.sdk.app.PayTask;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PayUtil {

    // 商户PID
    public static final String PARTNER = "YOUR_PARTNER_ID";


    /**
     * Order id of the payment in progress, set by pay and passed to every callback invocation.
     */
    public static String orderId = null;

    /**
     * Of these methods, this class calls only onPaySucceed and onPayFailed.
     */
    public interface OnPayCallback{
        void onPaySucceed(String merchantOutId);
        void onPayWaiting(String merchantOutId);
        void onPayFailed(String merchantOutId);
        void onGetPayResult(String outTradeNo);
    }

    /**
     * Tags messages from the payment thread so that mHandler treats msg.obj as the raw PayTask
     * result.
     */
    private static final int SDK_PAY_FLAG = 1;

    private static final int SDK_CHECK_FLAG = 2;

    public static OnPayCallback onPayCallback = null;

    /**
     * The lock covers only this setup; signing and payment finish asynchronously after the method
     * returns.
     */
    public static synchronized void pay(final BaseActivity payActivity, final OnPayCallback onPayCallback, Order order)
    {
        if (payActivity.checkPayAccountExist())
            return ;
        orderId = order.getPredetailid();

        // Clearing the field before the null check means a rejected call leaves no earlier
        // callback registered.
        PayUtil.onPayCallback = null;

        if (onPayCallback == null)
        {
            throw new RuntimeException("OnPayCallback is null");
        }
        PayUtil.onPayCallback = onPayCallback;

        getSignByOrderAndPay(order, payActivity);
    }

    /**
     * The string is passed to PayTask unchanged, so it must already be the complete signed order
     * string returned by the server.
     */
    private  static void pay(Activity activity, String sign) {
        final String orderInfo = sign;   // 订单信息

        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                // PayTask.pay blocks until the user finishes in Alipay, so it must stay off the UI
                // thread.
                String result = alipay.pay(orderInfo);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // Hands the result to the handler, which runs the callbacks on its own looper
                // instead of this worker thread.
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public static void getSignByOrderAndPay(final Order order ,final Activity payActivity){
        JSONObject json = new JSONObject();
        try {
            json.put("out_trade_no", order.getPredetailid());
            json.put("subject", payActivity.getString(R.string.company_name));
            json.put("body", payActivity.getString(R.string.company_name));
            json.put("payment_type", "1");
            // The price stays 0 for any state or payment-way code not matched below. Example: unit
            // price 12.5 and quantity 2 on the first branch give 25.
            float price = 0;
            if (order.getProcessingstate().equals("00902")){
                if (order.getPaymentway().equals("01201")) {
                    price = order.getPredetailprice() * order.getPredetailqty();
                } else if (order.getPaymentway().equals("01202")) {
                    price = order.getPreorderdeposit() * order.getPredetailqty();
                }
            }else if (order.getProcessingstate().equals("00904")) {
                price = (order.getPredetailprice() - order.getPreorderdeposit()) * order.getPredetailqty();
            }
            // Always two decimals, so 25 becomes "25.00" and 0.5 becomes "0.50".
            DecimalFormat fnum  =   new  DecimalFormat("##0.00");
            String priceString   =   fnum.format(price);
            json.put("total_fee", priceString);
            json.put("payment_way", "02101");
            String url = URLUtil.createURL(AppData.SIGN,json);

            NetworkUtil.loadDataWithError(1, url, new NetworkUtil.NetCallback() {
                @Override
                public void getResult(boolean isSuccess, String Result) {
                    if (isSuccess){
                        JSONObject json = null;
                        try {
                            json = new JSONObject(Result);
                            int flag = json.getInt("flag");
                            // Only flag 0 counts as success, and its msg field is taken as the
                            // signed order string.
                            if (flag == 0){

                                String msg = json.getString("msg");

                                pay(payActivity, msg);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached on a network error, a non-zero flag or unparsable JSON, so each of
                    // these reports a failure.
                    Toast.makeText(AppData.mInstance, "支付失败", Toast.LENGTH_SHORT).show();
                    onPayCallback.onPayFailed(orderId);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取商户订单号
     */
    private static String getOutTradeNo() {
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss",
                Locale.getDefault());
        Date date = new Date();
        String key = format.format(date);

        Random r = new Random();
        key = key + r.nextInt();
        key = key.substring(0, 15);
        return key;
    }

    /**
     * get the sign type we use. 获取签名方式
     *
     */
    public static String getSignType() {
        return "sign_type=\"RSA\"";
    }

    /**
     * A no-argument Handler binds to the looper of the thread that first initializes PayUtil.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // 解析支付宝返回信息
                    PayResult payResult = new PayResult((String) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000") && onPayCallback!=null) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        Toast.makeText(AppData.mInstance,
                                "支付已提交", Toast.LENGTH_SHORT).show();
                        onPayCallback.onPaySucceed(orderId);

                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(AppData.mInstance, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        Toast.makeText(AppData.mInstance, "支付失败", Toast.LENGTH_SHORT).show();
                        if (onPayCallback!=null) {
                            onPayCallback.onPayFailed(orderId);
                        }
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {
                    Toast.makeText(AppData.mInstance, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
                default:
                    break;
            }
        };
    };
}
