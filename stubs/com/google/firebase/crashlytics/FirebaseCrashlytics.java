// Stands in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics): keeps the breadcrumb lines a crash report would carry.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private static final int MAX_LINES = 64;

    private final ArrayDeque<String> lines = new ArrayDeque<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void log(String message) {
        if (lines.size() == MAX_LINES) {
            lines.removeFirst();
        }
        lines.addLast(message);
        Log.d("Crashlytics", message);
    }

    /** The lines kept for the next report, oldest first. */
    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }
}
