/*
 * Each callback logs one debug line with the activity's class and the event; onActivityCreate
 * stamps the time that later lines measure from.
 */
package com.dynatrace.android.app;

import android.app.Activity;

import com.dynatrace.android.agent.util.Utility;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Records each activity's lifecycle events, with the time since the activity was created.
 */
public final class ActivityLcCallbacks {

    private static final String LOGTAG = "caa-aActivityLc";

    /**
     * Weak keys let an activity that is collected without onDestroy leave the map; the
     * synchronized wrapper lets callbacks on different threads share it.
     */
    private final Map<Activity, Long> created = Collections.synchronizedMap(new WeakHashMap<Activity, Long>());

    public void onActivityCreate(Activity activity) {
        if (activity != null) {
            // Stamped before record runs, so the onCreate line already carries a suffix; a
            // repeated onCreate for the same activity restarts the clock.
            created.put(activity, Long.valueOf(System.currentTimeMillis()));
        }
        record(activity, "onCreate");
    }

    public void onActivityPostCreate(Activity activity) {
        record(activity, "onPostCreate");
    }

    public void onActivityStart(Activity activity) {
        record(activity, "onStart");
    }

    public void onActivityRestart(Activity activity) {
        record(activity, "onRestart");
    }

    public void onActivityResume(Activity activity) {
        record(activity, "onResume");
    }

    public void onActivityPostResume(Activity activity) {
        record(activity, "onPostResume");
    }

    public void onActivityPause(Activity activity) {
        record(activity, "onPause");
    }

    public void onActivityStop(Activity activity) {
        record(activity, "onStop");
    }

    public void onActivityDestroy(Activity activity) {
        record(activity, "onDestroy");
        // Removed only after recording, so the onDestroy line still shows its elapsed time.
        created.remove(activity);
    }

    private void record(Activity activity, String event) {
        if (activity == null) {
            return;
        }
        // With no stamp the suffix is left off; a stamp of 1000 and a current time of 1250 give "
        // +250ms".
        Long since = created.get(activity);
        Utility.zlogD(LOGTAG, "Lifecycle " + activity.getClass().getName() + " " + event
                + ((since != null) ? " +" + (System.currentTimeMillis() - since.longValue()) + "ms" : ""));
    }
}
