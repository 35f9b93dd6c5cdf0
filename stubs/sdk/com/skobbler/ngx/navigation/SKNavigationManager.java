// Stand-in for the skobbler maps SDK's SKNavigationManager (com.skobbler.ngx.navigation), not the SDK
// itself. There is no navigation engine here: it keeps the map view, listener and settings it is
// given and whether a navigation runs, and sends no advice.
package com.skobbler.ngx.navigation;

import com.skobbler.ngx.map.SKMapSurfaceView;

public class SKNavigationManager {

    private static SKNavigationManager instance;

    private SKMapSurfaceView mapView;
    private SKNavigationListener navigationListener;
    private SKNavigationSettings navigationSettings;

    public static synchronized SKNavigationManager getInstance() {
        if (instance == null) {
            instance = new SKNavigationManager();
        }
        return instance;
    }

    public void setMapView(SKMapSurfaceView mapView) {
        this.mapView = mapView;
    }

    public void setNavigationListener(SKNavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    public void startNavigation(SKNavigationSettings settings) {
        navigationSettings = settings;
    }

    public void stopNavigation() {
        navigationSettings = null;
    }
}
