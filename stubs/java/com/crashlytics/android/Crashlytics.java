/*
 * Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics SDK). No version of that
 * SDK is served to this build, so this class keeps only the member the app calls and writes the
 * exception to the log instead of reporting it.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
