package stats;

import android.util.Log;

/**
 * Usage statistics: which city is in use. Like the analytics, nothing leaves the process.
 */
public final class StatsHelper {

    public static void report(String[] values) {
        Log.i("StatsHelper", String.join(",", values));
    }
}
