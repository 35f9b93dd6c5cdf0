// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), not the library
// itself: the result code the tree compares with.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
