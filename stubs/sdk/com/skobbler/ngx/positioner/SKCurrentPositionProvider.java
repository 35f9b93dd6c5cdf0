// Stand-in for the skobbler maps SDK's SKCurrentPositionProvider (com.skobbler.ngx.positioner), not
// the SDK itself: hands on to Android's LocationManager and reports each location as an SKPosition
// to its listener on the main thread.
package com.skobbler.ngx.positioner;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.skobbler.ngx.SKCoordinate;

public class SKCurrentPositionProvider {

    private static final long MIN_TIME_MILLIS = 1000;

    private final LocationManager locationManager;
    private SKCurrentPositionListener currentPositionListener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (currentPositionListener != null) {
                currentPositionListener.onCurrentPositionUpdate(new SKPosition(
                        new SKCoordinate(location.getLongitude(), location.getLatitude()), location.getAccuracy()));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public SKCurrentPositionProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setCurrentPositionListener(SKCurrentPositionListener listener) {
        currentPositionListener = listener;
    }

    /** Asks the chosen providers (those the device has) for updates; a new call replaces the old one. */
    public void requestLocationUpdates(boolean gps, boolean network, boolean passive) {
        stopLocationUpdates();
        if (gps) {
            request(LocationManager.GPS_PROVIDER);
        }
        if (network) {
            request(LocationManager.NETWORK_PROVIDER);
        }
        if (passive) {
            request(LocationManager.PASSIVE_PROVIDER);
        }
    }

    private void request(String provider) {
        if (locationManager == null || !locationManager.getAllProviders().contains(provider)) {
            return;
        }
        try {
            locationManager.requestLocationUpdates(provider, MIN_TIME_MILLIS, 0, locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.w("SKCurrentPosition", "no location permission for " + provider);
        }
    }

    public void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }
}
