// Stand-in for the Baidu map demo's WalkingRouteOverlay: draws nothing; lets the screen run.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.WalkingRouteLine;

public class WalkingRouteOverlay implements BaiduMap.OnMarkerClickListener {
    public WalkingRouteOverlay(BaiduMap map) {
    }

    public void setData(WalkingRouteLine line) {
    }

    public void addToMap() {
    }

    public void zoomToSpan() {
    }
}
