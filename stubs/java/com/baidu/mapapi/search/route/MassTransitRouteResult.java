// Stand-in for the Baidu Map SDK's MassTransitRouteResult: a mass-transit route answer (never requested by the project).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class MassTransitRouteResult extends SearchResult {
}
