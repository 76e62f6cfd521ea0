// Stand-in for the Baidu Map SDK's PoiDetailResult: a POI detail answer (never requested by the project).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
