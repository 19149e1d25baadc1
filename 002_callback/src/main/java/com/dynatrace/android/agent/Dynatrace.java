package com.dynatrace.android.agent;

import android.location.Location;

/**
 * Entry points that instrumented code calls outside the lifecycle, web request and listener
 * callbacks.
 */
public final class Dynatrace {

    private static volatile Location lastLocation = null;

    private Dynatrace() {
    }

    /**
     * Keeps the location reported to an instrumented LocationListener as the agent's last known
     * one. Returns 0, or -1 for a missing location.
     */
    public static int setGpsLocation(Location location) {
        if (location == null) {
            return -1;
        }
        lastLocation = location;
        return 0;
    }
}
