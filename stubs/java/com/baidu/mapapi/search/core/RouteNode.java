// Stand-in for the Baidu Map SDK's RouteNode: a named point of a route step.
package com.baidu.mapapi.search.core;

public class RouteNode {
    private String title;

    public String getTitle() {
        return title;
    }
}
