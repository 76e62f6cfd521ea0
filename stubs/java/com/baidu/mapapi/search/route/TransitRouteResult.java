// Stand-in for the Baidu Map SDK's TransitRouteResult: a transit route answer; the stand-in's answers hold no routes.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.Collections;
import java.util.List;

public class TransitRouteResult extends SearchResult {
    public List<TransitRouteLine> getRouteLines() {
        return Collections.emptyList();
    }
}
