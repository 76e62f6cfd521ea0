// Stand-in for the Baidu Map SDK's BaiduMap: accepts calls and shows nothing; it counts as loaded at once.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

public class BaiduMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    /** Nothing is drawn, so no marker is ever clicked. */
    public interface OnMarkerClickListener {
    }

    private boolean loaded;

    BaiduMap() {
    }

    /** There is nothing to load: the callback runs on the main looper, once. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (callback != null) {
                    callback.onMapLoaded();
                }
            }
        });
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    /** Null until the map has loaded. */
    public Projection getProjection() {
        return loaded ? new Projection() : null;
    }

    public void animateMapStatus(MapStatusUpdate update) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMyLocationData(MyLocationData data) {
    }
}
