/*
 * Holds the plugin's build version as constant text plus its numeric parts, each exposed through a
 * static getter. The values are fixed at compile time and never read from a file.
 */
package com.dynatrace.tools.android;

public final class Version {
    /**
     * version and fullVersion hold identical text here, so either getter gives the same string.
     */
    private static final String version = "7.1.0.2114";
    private static final String fullVersion = "7.1.0.2114";

    private static final int major = 7;
    private static final int minor = 1;
    private static final int revision = 0;
    private static final int buildNumber = 2114;

    public static String getVersion() {
        return version;
    }

    public static String getFullVersion() {
        return fullVersion;
    }

    public static int getMajor() {
        return major;
    }

    public static int getMinor() {
        return minor;
    }

    public static int getRevision() {
        return revision;
    }

    public static int getBuildNumber() {
        return buildNumber;
    }
}
