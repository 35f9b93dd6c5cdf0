// Stand-in for the skobbler maps SDK's SKRouteManager (com.skobbler.ngx.routing), not the SDK itself.
// No road network here: calculateRoute answers its listener (on the main thread) with a route whose
// length is the great-circle distance between start and destination and whose time is that
// distance at the speed of the route mode, then onAllRoutesCompleted. The drawing settings are kept
// as given; this stand-in draws no route.
package com.skobbler.ngx.routing;

import android.os.Handler;
import android.os.Looper;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.navigation.SKAdvisorSettings;

public class SKRouteManager {

    private static final double EARTH_RADIUS_METERS = 6371000;
    /** Walking speed, 5 km/h, in metres per second. */
    private static final double PEDESTRIAN_SPEED = 5 / 3.6;
    /** Car speed in town, 40 km/h, in metres per second. */
    private static final double CAR_SPEED = 40 / 3.6;

    private static SKRouteManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SKRouteListener routeListener;
    private SKRouteInfo currentRoute;
    private int lastRouteId;
    private boolean pedestrianTrail;
    private int pedestrianTrailDistance;
    private int pedestrianRouteId = -1;
    private SKAdvisorSettings audioAdvisorSettings;

    public static synchronized SKRouteManager getInstance() {
        if (instance == null) {
            instance = new SKRouteManager();
        }
        return instance;
    }

    public void setRouteListener(SKRouteListener routeListener) {
        this.routeListener = routeListener;
    }

    public void calculateRoute(SKRouteSettings settings) {
        final SKRouteListener listener = routeListener;
        SKCoordinate start = settings.getStartCoordinate();
        SKCoordinate destination = settings.getDestinationCoordinate();
        if (start == null || destination == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onRouteCalculationFailed(SKRouteListener.SKRoutingErrorCode.INVALID_START_OR_DESTINATION);
                    }
                }
            });
            return;
        }
        double meters = greatCircleDistance(start, destination);
        double speed = settings.getRouteMode() == SKRouteSettings.SKRouteMode.PEDESTRIAN ? PEDESTRIAN_SPEED : CAR_SPEED;
        final SKRouteInfo route = new SKRouteInfo(++lastRouteId, (int) Math.round(meters), (int) Math.round(meters / speed));
        currentRoute = route;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRouteCalculationCompleted(route);
                    listener.onAllRoutesCompleted();
                }
            }
        });
    }

    static double greatCircleDistance(SKCoordinate a, SKCoordinate b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    public void clearCurrentRoute() {
        currentRoute = null;
        pedestrianRouteId = -1;
    }

    public void enablePedestrianTrail(boolean enable, int distance) {
        pedestrianTrail = enable;
        pedestrianTrailDistance = distance;
    }

    public void renderRouteAsPedestrian(int routeId) {
        pedestrianRouteId = routeId;
    }

    /** Would fit the route into the map view with the given paddings; nothing is drawn here. */
    public void zoomToRoute(float zoomX, float zoomY, int paddingRight, int paddingBottom, int paddingLeft, int paddingTop) {
    }

    public void setAudioAdvisorSettings(SKAdvisorSettings settings) {
        audioAdvisorSettings = settings;
    }
}
