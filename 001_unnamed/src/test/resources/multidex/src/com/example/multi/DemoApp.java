package com.example.multi;

import android.app.Application;

/** The application class, which must stay in classes.dex. */
public class DemoApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
