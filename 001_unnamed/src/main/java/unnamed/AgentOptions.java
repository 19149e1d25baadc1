/*
 * Holds the instrumentation switches and the class lists that AgentRegistry's rewriter reads when
 * it builds a DexRewriter. All feature switches start on except GPS location, and each moves only
 * one way: the disable methods turn auto user actions, lifecycle monitoring, web request timing,
 * web request tagging or crash reporting off, and enableGpsLocation turns location on. The class
 * and package lists stay null until their setters run. isIncludedClass reads a null exclusion or
 * inclusion list as empty and checks exclusions before the include-all switch.
 */
package unnamed;

import java.util.Vector;

/**
 * What to instrument: the switches of the property file, and what the scans of the DEX code
 * found for them.
 */
public class AgentOptions {

    private boolean autoUserAction = true;
    private boolean lifecycleMonitoring = true;
    private boolean webRequestTiming = true;
    private boolean webRequestTagging = true;
    private boolean crashReporting = true;
    private boolean gpsLocation = false;

    /**
     * Null until set; the rewriter reads null activity and listener lists as empty, and a null
     * HTTP class list as no call site rewriting at all.
     */
    private Vector<String> activities;
    private Vector<String> httpClasses;
    private Vector<String> listeners;
    private Vector<String> includedPackages;
    private Vector<String> excludedPackages;
    /**
     * Starts true, so the included package list is only read after setIncludeAllPackages(false).
     */
    private boolean includeAllPackages = true;

    /** Something is to be instrumented. */
    public boolean isEnabled() {
        // Crash reporting and GPS location do not count here: with the four switches named here
        // all off, this is false even while crashReporting is still on.
        return autoUserAction || lifecycleMonitoring || webRequestTiming || webRequestTagging;
    }

    public boolean isAutoUserActionEnabled() {
        return autoUserAction;
    }

    public boolean getAutoUserAction() {
        return autoUserAction;
    }

    public void disableAutoUserAction() {
        autoUserAction = false;
    }

    public boolean isLifecycleMonitoringEnabled() {
        return lifecycleMonitoring;
    }

    public boolean getLifecycleMonitoring() {
        return lifecycleMonitoring;
    }

    public void disableLifecycleMonitoring() {
        lifecycleMonitoring = false;
    }

    public boolean isWebRequestTimingEnabled() {
        return webRequestTiming;
    }

    public boolean getWebRequestTiming() {
        return webRequestTiming;
    }

    public void disableWebRequestTiming() {
        webRequestTiming = false;
    }

    public boolean isWebRequestTaggingEnabled() {
        return webRequestTagging;
    }

    public boolean getWebRequestTagging() {
        return webRequestTagging;
    }

    public void disableWebRequestTagging() {
        webRequestTagging = false;
    }

    public boolean isCrashReportingEnabled() {
        return crashReporting;
    }

    public boolean getCrashReporting() {
        return crashReporting;
    }

    public void disableCrashReporting() {
        crashReporting = false;
    }

    public boolean isGpsLocationEnabled() {
        return gpsLocation;
    }

    public void enableGpsLocation() {
        gpsLocation = true;
    }

    public Vector<String> getActivities() {
        return activities;
    }

    public void setActivities(Vector<String> activities) {
        this.activities = activities;
    }

    public Vector<String> getHttpClasses() {
        return httpClasses;
    }

    public void setHttpClasses(Vector<String> httpClasses) {
        this.httpClasses = httpClasses;
    }

    public Vector<String> getListeners() {
        return listeners;
    }

    public void setListeners(Vector<String> listeners) {
        this.listeners = listeners;
    }

    public void setIncludedPackages(Vector<String> includedPackages) {
        this.includedPackages = includedPackages;
    }

    public void setExcludedPackages(Vector<String> excludedPackages) {
        this.excludedPackages = excludedPackages;
    }

    public void setIncludeAllPackages(boolean includeAllPackages) {
        this.includeAllPackages = includeAllPackages;
    }

    /**
     * Web requests are instrumented in classes of the included packages (all of them with
     * DTXIncludeAllPackages) that are in no excluded package; packages are descriptor prefixes.
     */
    public boolean isIncludedClass(String classDesc) {
        // Exclusions win over everything, the include-all switch too: with excluded "La/b",
        // "La/b/C;" gives false even when all packages are included.
        if (excludedPackages != null) {
            for (String excluded : excludedPackages) {
                if (inPackage(classDesc, excluded)) {
                    return false;
                }
            }
        }
        if (includeAllPackages) {
            return true;
        }
        if (includedPackages != null) {
            for (String included : includedPackages) {
                if (inPackage(classDesc, included)) {
                    return true;
                }
            }
        }
        // Reached when includeAllPackages is false and no included package matches, or no included
        // list was set.
        return false;
    }

    /** "La/b/C;" is in "La/b" and in "La", and is the class "La/b/C". */
    private static boolean inPackage(String classDesc, String packageDesc) {
        // The "/" or ";" suffix keeps the match on whole segments: "La/bc/D;" is not in "La/b",
        // because it neither starts with "La/b/" nor equals "La/b;".
        return classDesc.startsWith(packageDesc + "/") || classDesc.equals(packageDesc + ";");
    }
}
