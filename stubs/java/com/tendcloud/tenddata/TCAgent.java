// Stand-in for the TalkingData analytics agent: records nothing outside the process (all calls are no-ops).
package com.tendcloud.tenddata;

import android.app.Activity;

public final class TCAgent {
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
