// Stand-in for the Baidu Map SDK's NaviParaOption: start and end of a navigation hand-off.
package com.baidu.mapapi.navi;

import com.baidu.mapapi.model.LatLng;

public class NaviParaOption {
    public NaviParaOption startPoint(LatLng start) {
        return this;
    }

    public NaviParaOption endPoint(LatLng end) {
        return this;
    }
}
