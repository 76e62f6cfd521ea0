// Stand-in for the Flurry analytics agent: records nothing outside the process (all calls are no-ops).
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    public static void onEvent(String eventName) {
    }

    public static void onEvent(String eventName, Map<String, String> params) {
    }

    public static void setReportLocation(boolean report) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
