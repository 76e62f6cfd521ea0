// Stand-in for the Baidu Map SDK's TransitRoutePlanOption: a transit query for the stand-in RoutePlanSearch.
package com.baidu.mapapi.search.route;

public class TransitRoutePlanOption {
    public enum TransitPolicy { EBUS_NO_SUBWAY }

    public TransitRoutePlanOption from(PlanNode from) {
        return this;
    }

    public TransitRoutePlanOption to(PlanNode to) {
        return this;
    }

    public TransitRoutePlanOption city(String city) {
        return this;
    }

    public TransitRoutePlanOption policy(TransitPolicy policy) {
        return this;
    }
}
