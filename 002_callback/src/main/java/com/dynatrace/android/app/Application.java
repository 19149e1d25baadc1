package com.dynatrace.android.app;

import com.dynatrace.android.callback.Callback;

/**
 * The agent's application class, which the instrumentor names in manifests that name none, so
 * that the agent starts with the app.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Callback.onCreate(this);
    }
}
