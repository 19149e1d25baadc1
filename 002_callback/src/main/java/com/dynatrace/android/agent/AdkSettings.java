package com.dynatrace.android.agent;

import android.content.Context;

import com.dynatrace.android.agent.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application context and the runtime properties that the instrumentor writes into the app's
 * assets/Dynatrace.properties.
 */
public final class AdkSettings {

    private static final String LOGTAG = "caa-aAdkSettings";
    private static final String PROPERTIES_FILE = "Dynatrace.properties";
    private static final AdkSettings INSTANCE = new AdkSettings();

    private volatile Context context = null;
    private final Properties properties = new Properties();

    private AdkSettings() {
    }

    public static AdkSettings getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    /** Reads the runtime properties of the app; without them the defaults hold. */
    public synchronized void init(Context context) {
        this.context = context;
        properties.clear();
        try (InputStream in = context.getAssets().open(PROPERTIES_FILE)) {
            properties.load(in);
        } catch (IOException e) {
            Utility.zlogW(LOGTAG, "No " + PROPERTIES_FILE + " in the app's assets: " + e);
        }
        Global.DEBUG = "debug".equalsIgnoreCase(getProperty("DTXLogLevel"));
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
