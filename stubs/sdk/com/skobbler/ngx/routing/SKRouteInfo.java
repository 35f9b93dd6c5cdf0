// Stand-in for the skobbler maps SDK's SKRouteInfo (com.skobbler.ngx.routing), not the SDK itself:
// a computed route's id, length in metres and time in seconds.
package com.skobbler.ngx.routing;

public class SKRouteInfo {

    private final int routeID;
    private final int distance;
    private final int estimatedTime;

    SKRouteInfo(int routeID, int distance, int estimatedTime) {
        this.routeID = routeID;
        this.distance = distance;
        this.estimatedTime = estimatedTime;
    }

    public int getRouteID() {
        return routeID;
    }

    public int getDistance() {
        return distance;
    }

    public int getEstimatedTime() {
        return estimatedTime;
    }

    @Override
    public String toString() {
        return "SKRouteInfo[id=" + routeID + ", distance=" + distance + " m, time=" + estimatedTime + " s]";
    }
}
