// Stand-in for the Baidu Map SDK's SuggestionSearchOption: a keyword query for the stand-in SuggestionSearch.
package com.baidu.mapapi.search.sug;

public class SuggestionSearchOption {
    public SuggestionSearchOption city(String city) {
        return this;
    }

    public SuggestionSearchOption citylimit(boolean cityLimit) {
        return this;
    }

    public SuggestionSearchOption keyword(String keyword) {
        return this;
    }
}
