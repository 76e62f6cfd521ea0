// Stand-in for the Baidu Map SDK's WalkingRouteResult: a walking route answer; the stand-in's answers hold no routes.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.Collections;
import java.util.List;

public class WalkingRouteResult extends SearchResult {
    public List<WalkingRouteLine> getRouteLines() {
        return Collections.emptyList();
    }
}
