/*
 * Copies the application context into a static field in onCreate, so library code can reach it
 * later. Before onCreate runs, getAppContext returns null.
 */
package com.dralatec;

import android.app.Application;
import android.content.Context;

/**
 * The game's Application (its manifest names it). It keeps the app's context for the library.
 */
public class DralatecApp extends Application {

    private static Context sContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sContext;
    }
}
