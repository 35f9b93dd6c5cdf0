// Stand-in for the skobbler maps SDK's SKSearchManager (com.skobbler.ngx.search), not the SDK itself.
// There is no POI data here: a nearby search is accepted and answers its listener (on the main
// thread) with no results.
package com.skobbler.ngx.search;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class SKSearchManager {

    public enum SKSearchMode {
        OFFLINE
    }

    private final SKSearchListener listener;

    public SKSearchManager(SKSearchListener listener) {
        this.listener = listener;
    }

    public SKSearchStatus nearbySearch(SKNearbySearchSettings settings) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReceivedSearchResults(new ArrayList<SKSearchResult>());
            }
        });
        return SKSearchStatus.SK_SEARCH_NO_ERROR;
    }
}
