// Stand-in for the Baidu map demo's TransitRouteOverlay: draws nothing; lets the screen run.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.TransitRouteLine;

public class TransitRouteOverlay implements BaiduMap.OnMarkerClickListener {
    public TransitRouteOverlay(BaiduMap map) {
    }

    public void setData(TransitRouteLine line) {
    }

    public void addToMap() {
    }

    public void zoomToSpan() {
    }
}
