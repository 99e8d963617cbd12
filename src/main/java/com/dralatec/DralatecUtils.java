/*
 * Thin static wrappers over android.util.Log at the debug, warning and error levels, plus an
 * ANDROID_ID lookup. That lookup only works once DralatecApp has stored its context.
 */
package com.dralatec;

import android.provider.Settings;
import android.util.Log;

public class DralatecUtils {

    public static void LogDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void LogWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * The device's ANDROID_ID.
     */
    public static String deviceId() {
        return Settings.Secure.getString(DralatecApp.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
