// Stand-in for the skobbler maps SDK's SKNavigationState (com.skobbler.ngx.navigation), not the SDK
// itself: the state reported to navigation listeners, which this stand-in never reports. The tree
// names only its street type.
package com.skobbler.ngx.navigation;

public class SKNavigationState {

    public enum SKStreetType {
        UNDEFINED
    }
}
