package com.pelvaro.citrixvpn;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether the app is in the foreground: true while at least one of its activities is
 * started. VpnApplication registers the one instance for the life of the process.
 */
public final class DeviceState implements Application.ActivityLifecycleCallbacks {
    private static final DeviceState instance = new DeviceState();

    private int startedActivities = 0;

    private DeviceState() {
    }

    public static DeviceState getInstance() {
        return instance;
    }

    public boolean isInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
