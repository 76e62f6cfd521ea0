// Stand-in for the Baidu Map SDK's CoordinateConverter: Baidu's datum shift is not rebuilt; convert() returns the input coordinate unchanged.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    public enum CoordType { COMMON }

    private LatLng coord;

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    /** Returns the coordinate given to coord(), unchanged. */
    public LatLng convert() {
        return coord;
    }
}
