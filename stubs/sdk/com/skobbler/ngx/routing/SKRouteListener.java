// Stand-in for the skobbler maps SDK's SKRouteListener (com.skobbler.ngx.routing), not the SDK itself:
// the callbacks the tree's map screens implement.
package com.skobbler.ngx.routing;

public interface SKRouteListener {

    enum SKRoutingErrorCode {
        /** The settings lack a start or a destination. */
        INVALID_START_OR_DESTINATION
    }

    void onRouteCalculationCompleted(SKRouteInfo routeInfo);

    void onRouteCalculationFailed(SKRoutingErrorCode errorCode);

    void onAllRoutesCompleted();

    void onServerLikeRouteCalculationCompleted(SKRouteJsonAnswer answer);

    void onOnlineRouteComputationHanging(int status);
}
