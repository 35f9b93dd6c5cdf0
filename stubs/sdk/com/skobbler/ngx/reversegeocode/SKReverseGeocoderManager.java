// Stand-in for the skobbler maps SDK's SKReverseGeocoderManager (com.skobbler.ngx.reversegeocode),
// not the SDK itself. There is no address data here: every position answers null (no result).
package com.skobbler.ngx.reversegeocode;

import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.search.SKSearchResult;

public class SKReverseGeocoderManager {

    private static SKReverseGeocoderManager instance;

    public static synchronized SKReverseGeocoderManager getInstance() {
        if (instance == null) {
            instance = new SKReverseGeocoderManager();
        }
        return instance;
    }

    public SKSearchResult reverseGeocodePosition(SKCoordinate position) {
        return null;
    }
}
