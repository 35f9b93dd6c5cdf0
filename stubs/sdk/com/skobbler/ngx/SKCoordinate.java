// Stand-in for the skobbler maps SDK's SKCoordinate (com.skobbler.ngx, SDK 2.5-era API), not the SDK itself.
// Written from the calls in this tree: new SKCoordinate(longitude, latitude), getters, toString.
package com.skobbler.ngx;

public class SKCoordinate {

    private final double longitude;
    private final double latitude;

    /** Longitude first, as the callers pass it (new SKCoordinate(103.84, 1.30) is Singapore). */
    public SKCoordinate(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /** "[longitude,latitude]": the callers read it back as a JSON array into the constructor. */
    @Override
    public String toString() {
        return "[" + longitude + "," + latitude + "]";
    }
}
