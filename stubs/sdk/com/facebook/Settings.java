// Stand-in for the Facebook SDK 3.x Settings (com.facebook), not the SDK itself: the logging
// behaviours turned on, kept as given.
package com.facebook;

import java.util.EnumSet;

public final class Settings {

    private static final EnumSet<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    private Settings() {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            loggingBehaviors.add(behavior);
        }
    }
}
