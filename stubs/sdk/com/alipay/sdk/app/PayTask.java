// Stand-in for the Alipay SDK, used because that payment service cannot be had here.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public interface Gateway {
        String pay(String orderInfo);
    }

    // Null by default, so every payment answers "cancelled by user" (6001). Only test code ever sets
    // this; installing a gateway is the one allowed way to make a payment succeed.
    public static Gateway gateway;

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        Gateway g = gateway;
        if (g != null) {
            return g.pay(orderInfo);
        }
        return "resultStatus={6001};memo={用户取消};result={}";
    }
}
