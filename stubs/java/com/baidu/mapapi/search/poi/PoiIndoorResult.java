// Stand-in for the Baidu Map SDK's PoiIndoorResult: an indoor POI answer (never requested by the project).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
