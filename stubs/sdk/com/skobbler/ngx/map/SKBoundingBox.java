// Stand-in for the skobbler maps SDK's SKBoundingBox (com.skobbler.ngx.map), not the SDK itself.
package com.skobbler.ngx.map;

public class SKBoundingBox {

    final double topLeftLatitude;
    final double topLeftLongitude;
    final double bottomRightLatitude;
    final double bottomRightLongitude;

    /** The callers pass two corners (latitude, longitude, latitude, longitude). */
    public SKBoundingBox(double topLeftLatitude, double topLeftLongitude,
                         double bottomRightLatitude, double bottomRightLongitude) {
        this.topLeftLatitude = topLeftLatitude;
        this.topLeftLongitude = topLeftLongitude;
        this.bottomRightLatitude = bottomRightLatitude;
        this.bottomRightLongitude = bottomRightLongitude;
    }
}
