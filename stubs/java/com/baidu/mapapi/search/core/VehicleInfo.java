// Stand-in for the Baidu Map SDK's VehicleInfo: the bus or train of one transit step.
package com.baidu.mapapi.search.core;

public class VehicleInfo {
    private String title;
    private int passStationNum;

    public String getTitle() {
        return title;
    }

    public int getPassStationNum() {
        return passStationNum;
    }
}
