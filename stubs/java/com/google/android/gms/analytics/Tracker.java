// Stand-in for a Google Analytics tracker: keeps its settings in memory and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private boolean advertisingIdCollection;
    private String screenName;

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        advertisingIdCollection = enable;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
    }
}
