// Stand-in for the Baidu Map SDK's MapStatusUpdate: a camera move the stand-in map accepts and ignores.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
    MapStatusUpdate() {
    }
}
