package com.dynatrace.android.agent;

/**
 * Agent-wide values.
 */
public final class Global {

    /**
     * The agent's version. It must match the instrumentor's unnamed.Version: the instrumentor
     * reads this constant from the DEX to check the agent it merges or finds in an APK.
     */
    public static final String VERSION = "7.1.0.2114";

    /** Turned on by DTXLogLevel=debug in the runtime properties. */
    public static boolean DEBUG = false;

    private Global() {
    }
}
