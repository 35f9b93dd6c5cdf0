// Stand-in for Google Play services' GoogleAnalytics (com.google.android.gms.analytics), not the
// library itself. No analytics service here: hits sent through its trackers, and the activity
// starts and stops reported to it, are kept in a local queue; dispatchLocalHits writes them to the
// log and empties the queue.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics instance;

    private final List<Map<String, String>> localHits = new ArrayList<Map<String, String>>();
    private int logLevel;

    private final Logger logger = new Logger() {
        @Override
        public void setLogLevel(int level) {
            logLevel = level;
        }
    };

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    synchronized void queue(Map<String, String> hit) {
        localHits.add(hit);
    }

    public void reportActivityStart(Activity activity) {
        activityHit("start", activity);
    }

    public void reportActivityStop(Activity activity) {
        activityHit("stop", activity);
    }

    private void activityHit(String what, Activity activity) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "activity_" + what);
        hit.put("&cd", activity.getClass().getName());
        queue(hit);
    }

    public synchronized void dispatchLocalHits() {
        for (Map<String, String> hit : localHits) {
            Log.d(TAG, "hit " + hit);
        }
        localHits.clear();
    }
}
