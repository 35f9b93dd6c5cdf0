// Stand-in for the skobbler maps SDK's SKAnnotation (com.skobbler.ngx.map), not the SDK itself:
// a pin on the map with its id, place, look and screen offset.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

public class SKAnnotation {

    private final int uniqueID;
    private SKCoordinate location;
    private int annotationType;
    private SKAnnotationView annotationView;
    private int minimumZoomLevel;
    private SKScreenPoint offset = new SKScreenPoint(0, 0);

    public SKAnnotation(int uniqueID) {
        this.uniqueID = uniqueID;
    }

    public int getUniqueID() {
        return uniqueID;
    }

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }

    public SKCoordinate getLocation() {
        return location;
    }

    /** One of the SDK's built-in pin looks, used when no annotation view is set. */
    public void setAnnotationType(int annotationType) {
        this.annotationType = annotationType;
    }

    public void setAnnotationView(SKAnnotationView annotationView) {
        this.annotationView = annotationView;
    }

    SKAnnotationView getAnnotationView() {
        return annotationView;
    }

    /** The name is the SDK's own spelling. Below this zoom the pin is not shown. */
    public void setMininumZoomLevel(int minimumZoomLevel) {
        this.minimumZoomLevel = minimumZoomLevel;
    }

    int getMinimumZoomLevel() {
        return minimumZoomLevel;
    }

    /** Shift of the pin's view from its place, in pixels. */
    public void setOffset(SKScreenPoint offset) {
        this.offset = offset;
    }

    SKScreenPoint getOffset() {
        return offset;
    }
}
