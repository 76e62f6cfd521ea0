// Stand-in for the Baidu Map SDK's WalkingRoutePlanOption: a walking query for the stand-in RoutePlanSearch.
package com.baidu.mapapi.search.route;

public class WalkingRoutePlanOption {
    public WalkingRoutePlanOption from(PlanNode from) {
        return this;
    }

    public WalkingRoutePlanOption to(PlanNode to) {
        return this;
    }
}
