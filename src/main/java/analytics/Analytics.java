package analytics;

import android.content.Context;
import android.util.Log;

/**
 * Event and screen tracking. Nothing leaves the process: each hit goes to the log. The older names
 * the screens call are kept as aliases of trackEvent and trackScreen.
 */
public final class Analytics {

    public static final String TAG = "Analytics";

    public static void trackEvent(Context context, String category, String action, String label, Long value) {
        Log.i(TAG, "event " + category + " / " + action + (label == null ? "" : " / " + label) + (value == null ? "" : " / " + value));
    }

    public static void trackEvent(Context context, String category, String action) {
        trackEvent(context, category, action, null, null);
    }

    public static void trackScreen(Context context, String name) {
        Log.i(TAG, "screen " + name);
    }

    public static void trackEventWithLabel(Context c, String cat, String act, String label, Long value) { trackEvent(c, cat, act, label, value); }
    public static void logEvent(Context c, String cat, String act, String label, Long value) { trackEvent(c, cat, act, label, value); }
    public static void logEvent(Context c, String cat, String act) { trackEvent(c, cat, act); }
    public static void logEventWithLabel(Context c, String cat, String act, String label, Long value) { trackEvent(c, cat, act, label, value); }
    public static void logLabeledEvent(Context c, String cat, String act, String label, Long value) { trackEvent(c, cat, act, label, value); }
    public static void onEvent(Context c, String cat, String act) { trackEvent(c, cat, act); }
    public static void logAction(Context c, String cat, String act) { trackEvent(c, cat, act); }

    public static void trackPage(Context c, String name) { trackScreen(c, name); }
    public static void trackPageResume(Context c, String name) { trackScreen(c, name); }
    public static void logPageStart(Context c, String name) { trackScreen(c, name); }
    public static void logScreen(Context c, String name) { trackScreen(c, name); }
    public static void logPageView(Context c, String name) { trackScreen(c, name); }
}
