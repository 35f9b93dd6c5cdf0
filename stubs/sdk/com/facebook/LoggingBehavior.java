// Stand-in for the Facebook SDK 3.x LoggingBehavior (com.facebook), not the SDK itself.
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_RAW_RESPONSES, DEVELOPER_ERRORS
}
