// Stand-in for the skobbler maps SDK's SKRouteSettings (com.skobbler.ngx.routing), not the SDK itself:
// what a route is asked for, kept as given.
package com.skobbler.ngx.routing;

import com.skobbler.ngx.SKCoordinate;

public class SKRouteSettings {

    public enum SKRouteMode {
        CAR_SHORTEST, PEDESTRIAN
    }

    private SKCoordinate startCoordinate;
    private SKCoordinate destinationCoordinate;
    private int noOfRoutes = 1;
    private SKRouteMode routeMode = SKRouteMode.CAR_SHORTEST;
    private boolean routeExposed;

    public void setStartCoordinate(SKCoordinate startCoordinate) {
        this.startCoordinate = startCoordinate;
    }

    SKCoordinate getStartCoordinate() {
        return startCoordinate;
    }

    public void setDestinationCoordinate(SKCoordinate destinationCoordinate) {
        this.destinationCoordinate = destinationCoordinate;
    }

    SKCoordinate getDestinationCoordinate() {
        return destinationCoordinate;
    }

    public void setNoOfRoutes(int noOfRoutes) {
        this.noOfRoutes = noOfRoutes;
    }

    public void setRouteMode(SKRouteMode routeMode) {
        this.routeMode = routeMode;
    }

    SKRouteMode getRouteMode() {
        return routeMode;
    }

    public void setRouteExposed(boolean routeExposed) {
        this.routeExposed = routeExposed;
    }
}
