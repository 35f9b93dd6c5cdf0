// Stand-in for the skobbler maps SDK's SKPosition (com.skobbler.ngx.positioner), not the SDK itself:
// a reported position with its horizontal accuracy in metres.
package com.skobbler.ngx.positioner;

import com.skobbler.ngx.SKCoordinate;

public class SKPosition {

    private final SKCoordinate coordinate;
    private final double horizontalAccuracy;

    public SKPosition(SKCoordinate coordinate, double horizontalAccuracy) {
        this.coordinate = coordinate;
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public SKCoordinate getCoordinate() {
        return coordinate;
    }

    public double getHorizontalAccuracy() {
        return horizontalAccuracy;
    }
}
