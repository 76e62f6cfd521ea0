// Stand-in for the Baidu Location SDK's LocationClient: a device without hardware; start/requestLocation report one fix from the "stub.location" system property ("lat,lng"), or a failed fix when it is unset.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private boolean started;
    private boolean reportPending;

    public LocationClient(Context context) {
    }

    public static void setAgreePrivacy(boolean agree) {
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
        postReport();
    }

    public void requestLocation() {
        if (started) {
            postReport();
        }
    }

    public void stop() {
        started = false;
    }

    // One report per start/request burst, delivered on the main looper to the listeners
    // registered by then; nothing is delivered once stopped.
    private void postReport() {
        if (reportPending) {
            return;
        }
        reportPending = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                reportPending = false;
                if (!started) {
                    return;
                }
                BDLocation location = readSetting();
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    private static BDLocation readSetting() {
        String setting = System.getProperty("stub.location");
        if (setting == null || setting.trim().isEmpty()) {
            return new BDLocation();
        }
        String[] parts = setting.split(",");
        return new BDLocation(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
    }
}
