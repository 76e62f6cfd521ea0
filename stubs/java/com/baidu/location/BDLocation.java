// Stand-in for the Baidu Location SDK's BDLocation: one fix as LocationClient reports it; Double.MIN_VALUE coordinates mean no fix.
package com.baidu.location;

public class BDLocation {
    private double latitude = Double.MIN_VALUE;
    private double longitude = Double.MIN_VALUE;

    BDLocation() {
    }

    BDLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy radius in metres; the stand-in has no measured accuracy. */
    public float getRadius() {
        return 0f;
    }

    /** No reverse geocoding here, so there is no address. */
    public String getAddrStr() {
        return null;
    }

    /** No reverse geocoding here, so there is no city. */
    public String getCity() {
        return null;
    }
}
