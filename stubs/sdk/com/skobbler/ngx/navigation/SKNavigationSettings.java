// Stand-in for the skobbler maps SDK's SKNavigationSettings (com.skobbler.ngx.navigation), not the SDK
// itself: the navigation settings, kept as given.
package com.skobbler.ngx.navigation;

public class SKNavigationSettings {

    public enum SKNavigationType {
        REAL
    }

    public enum SKNavigationMode {
        PEDESTRIAN
    }

    private SKNavigationType navigationType = SKNavigationType.REAL;
    private SKNavigationMode navigationMode;
    private boolean showRealGPSPositions;
    private boolean splitRouteEnabled;

    public void setNavigationType(SKNavigationType navigationType) {
        this.navigationType = navigationType;
    }

    public void setNavigationMode(SKNavigationMode navigationMode) {
        this.navigationMode = navigationMode;
    }

    public void setShowRealGPSPositions(boolean showRealGPSPositions) {
        this.showRealGPSPositions = showRealGPSPositions;
    }

    public void setSplitRouteEnabled(boolean splitRouteEnabled) {
        this.splitRouteEnabled = splitRouteEnabled;
    }
}
