package com.dynatrace.android.app;

import com.dynatrace.android.agent.AdkSettings;

/**
 * Whether activity lifecycles are monitored, and the callbacks that record them.
 */
public final class LcContext {

    private static final LcContext INSTANCE = new LcContext();

    private final ActivityLcCallbacks activityLcCallbacks = new ActivityLcCallbacks();

    private LcContext() {
    }

    public static LcContext getInstance() {
        return INSTANCE;
    }

    /** The agent is initialized and DTXInstrumentLifecycleMonitoring is not false. */
    public boolean isLifecycleInEffect() {
        AdkSettings settings = AdkSettings.getInstance();
        return settings.getContext() != null
                && !"false".equalsIgnoreCase(settings.getProperty("DTXInstrumentLifecycleMonitoring"));
    }

    public ActivityLcCallbacks getActivityLcCallbacks() {
        return activityLcCallbacks;
    }
}
