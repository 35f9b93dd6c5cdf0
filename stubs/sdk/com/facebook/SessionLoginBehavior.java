// Stand-in for the Facebook SDK 3.x SessionLoginBehavior (com.facebook), not the SDK itself. The
// stand-in signs in the same way whatever behaviour is asked for.
package com.facebook;

public enum SessionLoginBehavior {
    SUPPRESS_SSO
}
