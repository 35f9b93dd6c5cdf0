// Stand-in for Google Play services' maps MarkerOptions (com.google.android.gms.maps.model), not the
// library itself: a marker's place and look, kept as given.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    /** The marker's hue, red when no icon was given; read by the GoogleMap stand-in's view. */
    public float getHue() {
        return icon != null ? icon.hue : 0f;
    }
}
