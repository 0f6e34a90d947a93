// Stand-in for Firebase Crashlytics (AAR): the breadcrumb log, kept in the device log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** Keeps a breadcrumb line for the next crash report. */
    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }
}
