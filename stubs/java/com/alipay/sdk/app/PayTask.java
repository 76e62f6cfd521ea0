// Stand-in for the Alipay pay call: there is no payment service here, so pay() always answers unpaid (user cancelled).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    /** Test hook only: when set, pay() returns this instead of the unpaid answer. */
    static String testResult;

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        String forced = testResult;
        if (forced != null) return forced;
        return "resultStatus={6001};memo={payment not available in this build};result={}";
    }
}
