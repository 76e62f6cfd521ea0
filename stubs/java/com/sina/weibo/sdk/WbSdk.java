// Stand-in for the Weibo SDK setup: there is no Weibo service here, so installing does nothing.
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public final class WbSdk {
    public static void install(Context context, AuthInfo authInfo) {
    }
}
