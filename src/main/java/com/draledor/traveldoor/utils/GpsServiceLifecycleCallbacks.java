/*
 * Counts activity starts, stops, resumes and pauses in static counters to tell whether any
 * activity is visible. When stops catch up with starts, it stops the GPS service and marks a
 * restart pending. A later resume that leaves resumes ahead of pauses starts the service again
 * with the same intent.
 */
package com.draledor.traveldoor.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Stops the GPS Service when app is in background and restarts once the app is in foreground
 */
public class GpsServiceLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * The counters only ever increase, and their differences give the number of started or resumed
     * activities. For example, 2 starts and 1 stop mean one activity is still started.
     */
    private static int resumedCount;
    private static int pausedCount;
    private static int startedCount;
    private static int stoppedCount;

    private static boolean restartPending = false;

    private Intent serviceIntent;
    private DataApplication application;

    public GpsServiceLifecycleCallbacks(DataApplication application, Intent serviceIntent) {
        this.serviceIntent = serviceIntent;
        this.application = application;
    }

    public static boolean isAnyActivityStarted() {
        return startedCount > stoppedCount;
    }
    public static boolean isAnyActivityResumed() {
        return resumedCount > pausedCount;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.i("ActivityLife", "onActivityStarted = " + startedCount);
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The log shows the count from before this stop.
        Log.i("ActivityLife", "onActivityStopped = " + stoppedCount);
        stoppedCount++;
        // This is true once every started activity has stopped, meaning that no activity is
        // visible.
        if(!isAnyActivityStarted()) {
            //this indicates active activity has become inactive
            restartPending = true;
            application.stopService(serviceIntent);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
        Log.i("ActivityLife", "onActivityResumed = " + resumedCount);
        // The count is incremented before the check, so a pause followed by a resume leaves
        // resumes one ahead of pauses and the service restarts.
        if (isAnyActivityResumed()) {
            //this indicates one of the inactive activitis has become active now
            if(restartPending) {
                application.startService(serviceIntent);
            }
            // The flag is cleared on every qualifying resume, so only the first resume after going
            // to the background restarts the service.
            restartPending = false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        pausedCount++;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        //not used
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        //not used
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        //not used
    }

}
