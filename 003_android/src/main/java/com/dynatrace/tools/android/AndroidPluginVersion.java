/*
 * Ranks the supported Android Gradle Plugin versions by an integer code so they can be compared by
 * order; the plugin uses the result to choose where APK files come from and whether zip alignment
 * is rewired.
 */
package com.dynatrace.tools.android;

/**
 * The versions of the Android Gradle Plugin this plugin supports.
 */
enum AndroidPluginVersion {

    /**
     * Codes must grow with release order, because every comparison reads only the code.
     */
    VERSION_1_5(15), VERSION_2_2(22), VERSION_2_3(23), VERSION_3_0(30), VERSION_3_1(31);

    private final int versionCode;

    AndroidPluginVersion(final int versionCode) {
        this.versionCode = versionCode;
    }

    public boolean isNewerThan(final AndroidPluginVersion v) {
        return this.versionCode > v.versionCode;
    }

    public boolean isNewerOrEqualTo(final AndroidPluginVersion v) {
        return this.versionCode >= v.versionCode;
    }

    public boolean isOlderThan(final AndroidPluginVersion v) {
        return this.versionCode < v.versionCode;
    }

    public boolean isOlderOrEqualTo(final AndroidPluginVersion v) {
        return this.versionCode <= v.versionCode;
    }
}
