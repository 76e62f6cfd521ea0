// Stand-in for the Baidu Map SDK's RouteParaOption: a route hand-off to the Baidu Map app.
package com.baidu.mapapi.utils.route;

import com.baidu.mapapi.model.LatLng;

public class RouteParaOption {
    public enum EBusStrategyType { bus_no_subway }

    public RouteParaOption startPoint(LatLng start) {
        return this;
    }

    public RouteParaOption endPoint(LatLng end) {
        return this;
    }

    public RouteParaOption cityName(String cityName) {
        return this;
    }

    public RouteParaOption busStrategyType(EBusStrategyType type) {
        return this;
    }
}
