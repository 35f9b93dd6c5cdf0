// Stand-in for Google Play services' maps BitmapDescriptor (com.google.android.gms.maps.model), not
// the library itself: a marker's look, here the hue of the default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
