// Stand-in for Google Play services' maps BitmapDescriptorFactory (com.google.android.gms.maps.model),
// not the library itself.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** The default marker in the given hue (0 to 360, 0 is red). */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
