/*
 * Parses a raw payment result string of the form key={value};key={value} into its resultStatus and
 * result values; a null or empty input leaves both fields null.
 */
package com.alipay.sdk.pay;

import android.text.TextUtils;

/**
 * 解析支付宝返回的结果：resultStatus={9000};memo={...};result={...}
 * 9000 已提交，8000 处理中，其它为失败。
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        resultStatus = getValue(rawResult, "resultStatus");
        result = getValue(rawResult, "result");
    }

    /**
     * 取 key={value} 中的 value：到下一个 "};" 为止，最后一项到最后一个 "}"
     */
    private static String getValue(String raw, String key) {
        String prefix = key + "={";
        // A key only matches at the very start or right after a ';', so looking up "result" does
        // not hit inside "resultStatus".
        int start = raw.startsWith(prefix) ? 0 : raw.indexOf(";" + prefix);
        if (start < 0) {
            return null;
        }
        start = raw.indexOf(prefix, start) + prefix.length();
        int end = raw.indexOf("};", start);
        // The last pair has no "};" after it, so its value ends at the final '}'. For example, in
        // "resultStatus={9000};result={ok}" the value is "ok".
        if (end < 0) {
            end = raw.lastIndexOf('}');
        }
        return end < start ? null : raw.substring(start, end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
