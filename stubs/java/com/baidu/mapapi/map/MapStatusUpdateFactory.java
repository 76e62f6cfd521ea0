// Stand-in for the Baidu Map SDK's MapStatusUpdateFactory: builds camera moves that the stand-in map ignores.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdateFactory {
    public static MapStatusUpdate newLatLngZoom(LatLng target, float zoom) {
        return new MapStatusUpdate();
    }
}
