// Stand-in for the Weibo sign-in handler: there is no Weibo app or server here, so every attempt is reported cancelled on the main looper.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WbAuthListener;

public class SsoHandler {
    private WbAuthListener pending;

    public SsoHandler(Activity activity) {
    }

    public void authorize(WbAuthListener listener) {
        pending = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                reportCancel();
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        reportCancel();
    }

    private void reportCancel() {
        WbAuthListener l = pending;
        pending = null;
        if (l != null) l.cancel();
    }
}
