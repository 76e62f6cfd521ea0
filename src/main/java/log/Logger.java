package log;

import android.util.Log;

/**
 * The scheduled tasks' log: each line goes to the Android log under the tag "Logger".
 */
public final class Logger {

    public static final String TAG = "Logger";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
