// Stand-in for the Baidu Map SDK's DrivingRouteResult: a driving route answer (never requested by the project).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class DrivingRouteResult extends SearchResult {
}
