// Stand-in for Google Play services' analytics Logger (com.google.android.gms.analytics), not the
// library itself: the log level of the GoogleAnalytics stand-in.
package com.google.android.gms.analytics;

public interface Logger {

    void setLogLevel(int level);
}
