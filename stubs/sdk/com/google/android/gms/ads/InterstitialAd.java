// Stand-in for Google Play services' ads InterstitialAd (com.google.android.gms.ads), not the library
// itself. There is no ad service here: an ad is never loaded, so show has nothing to show.
package com.google.android.gms.ads;

public class InterstitialAd {

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
