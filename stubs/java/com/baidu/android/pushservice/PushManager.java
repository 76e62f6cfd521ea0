// Stand-in for the Baidu Push SDK's PushManager: there is no push server, so starting and tag calls do nothing.
package com.baidu.android.pushservice;

import android.content.Context;

import java.util.List;

public class PushManager {
    public static void startWork(Context context, int loginType, String apiKey) {
    }

    public static void setTags(Context context, List<String> tags) {
    }

    public static void delTags(Context context, List<String> tags) {
    }
}
