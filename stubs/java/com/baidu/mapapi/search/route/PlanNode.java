// Stand-in for the Baidu Map SDK's PlanNode: a route end point; it keeps nothing.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

public class PlanNode {
    public static PlanNode withLocation(LatLng location) {
        return new PlanNode();
    }
}
