// Stand-in for the Baidu Map SDK's WalkingRouteLine: one walking route of an answer.
package com.baidu.mapapi.search.route;

public class WalkingRouteLine {
}
