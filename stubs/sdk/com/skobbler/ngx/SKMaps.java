// Stand-in for the skobbler maps SDK's SKMaps (com.skobbler.ngx), not the SDK itself: the SDK's
// global state, here only the connectivity mode the callers set.
package com.skobbler.ngx;

public class SKMaps {

    private static SKMaps instance;

    private byte connectivityMode;

    public static synchronized SKMaps getInstance() {
        if (instance == null) {
            instance = new SKMaps();
        }
        return instance;
    }

    /** The callers pass 1 (offline). */
    public void setConnectivityMode(byte connectivityMode) {
        this.connectivityMode = connectivityMode;
    }

    /** Drops the global state; the next getInstance starts afresh. */
    public void destroySKMaps() {
        synchronized (SKMaps.class) {
            instance = null;
        }
    }
}
