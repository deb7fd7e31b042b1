/*
 * Saves the application context in a static field during onCreate, so static code such as Settings
 * can open the app's assets.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application, which keeps its context for code that has none at hand.
 */
public class GBApplication extends Application {
    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        // Null until the Application's onCreate has run.
        return sAppContext;
    }
}
