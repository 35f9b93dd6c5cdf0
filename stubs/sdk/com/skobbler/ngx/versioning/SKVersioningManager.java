// Stand-in for the skobbler maps SDK's SKVersioningManager (com.skobbler.ngx.versioning), not the SDK
// itself. There is no map version server here: it keeps the listener and reports nothing.
package com.skobbler.ngx.versioning;

public class SKVersioningManager {

    private static SKVersioningManager instance;

    private SKMapUpdateListener mapUpdateListener;

    public static synchronized SKVersioningManager getInstance() {
        if (instance == null) {
            instance = new SKVersioningManager();
        }
        return instance;
    }

    public void setMapUpdateListener(SKMapUpdateListener listener) {
        mapUpdateListener = listener;
    }
}
