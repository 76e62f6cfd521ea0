// Stand-in for the Baidu Map SDK's SearchResult: base of every search answer; the stand-in searches answer RESULT_NOT_FOUND.
package com.baidu.mapapi.search.core;

public class SearchResult {
    public enum ERRORNO { NO_ERROR, RESULT_NOT_FOUND }

    public ERRORNO error;
}
