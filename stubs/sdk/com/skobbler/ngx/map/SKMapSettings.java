// Stand-in for the skobbler maps SDK's SKMapSettings (com.skobbler.ngx.map), not the SDK itself:
// the display settings of one map view, kept as given.
package com.skobbler.ngx.map;

public class SKMapSettings {

    public enum SKMapDisplayMode {
        MODE_2D, MODE_3D
    }

    public enum SKMapFollowerMode {
        NONE, POSITION_PLUS_HEADING
    }

    private boolean currentPositionShown;
    private SKMapFollowerMode followerMode = SKMapFollowerMode.NONE;
    private SKMapDisplayMode mapDisplayMode = SKMapDisplayMode.MODE_2D;

    SKMapSettings() {
    }

    public void setCurrentPositionShown(boolean currentPositionShown) {
        this.currentPositionShown = currentPositionShown;
    }

    boolean isCurrentPositionShown() {
        return currentPositionShown;
    }

    public void setFollowerMode(SKMapFollowerMode followerMode) {
        this.followerMode = followerMode;
    }

    SKMapFollowerMode getFollowerMode() {
        return followerMode;
    }

    public void setMapDisplayMode(SKMapDisplayMode mapDisplayMode) {
        this.mapDisplayMode = mapDisplayMode;
    }
}
