// Stand-in for Crashlytics' crash reporting, which no registry serves: it only logs.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String message) {
        Log.d("Crashlytics", message);
    }
}
