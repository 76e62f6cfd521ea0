// Stand-in for the Baidu Map SDK's DistanceUtil: the distance in metres, by the framework's TCUtil.getDistance.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;
import com.tc.TCUtil;

public class DistanceUtil {
    public static double getDistance(LatLng p1, LatLng p2) {
        return TCUtil.getDistance(p1.latitude, p1.longitude, p2.latitude, p2.longitude);
    }
}
