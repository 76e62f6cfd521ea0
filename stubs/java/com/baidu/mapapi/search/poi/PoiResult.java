// Stand-in for the Baidu Map SDK's PoiResult: a POI search answer; the stand-in's answers hold no places.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Collections;
import java.util.List;

public class PoiResult extends SearchResult {
    public List<PoiInfo> getAllPoi() {
        return Collections.emptyList();
    }
}
