// Stand-in for the Baidu Map SDK's Projection: exists once the stand-in map has loaded; maps nothing.
package com.baidu.mapapi.map;

public class Projection {
    Projection() {
    }
}
