// Stand-in for the Baidu Map SDK's SuggestionResult: a suggestion answer; the stand-in's answers hold no suggestions.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Collections;
import java.util.List;

public class SuggestionResult extends SearchResult {
    public static class SuggestionInfo {
        public String key;
        public String address;
        public LatLng pt;
    }

    public List<SuggestionInfo> getAllSuggestions() {
        return Collections.emptyList();
    }
}
