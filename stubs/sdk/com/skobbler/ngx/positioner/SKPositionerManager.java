// Stand-in for the skobbler maps SDK's SKPositionerManager (com.skobbler.ngx.positioner), not the SDK
// itself: keeps the last position reported to it, which the map views show and centre on.
package com.skobbler.ngx.positioner;

public class SKPositionerManager {

    private static SKPositionerManager instance;

    private volatile SKPosition currentPosition;

    public static synchronized SKPositionerManager getInstance() {
        if (instance == null) {
            instance = new SKPositionerManager();
        }
        return instance;
    }

    public void reportNewGPSPosition(SKPosition position) {
        currentPosition = position;
    }

    /** The last reported position, or null; read by the stand-in's map view. */
    public SKPosition getCurrentGPSPosition() {
        return currentPosition;
    }
}
