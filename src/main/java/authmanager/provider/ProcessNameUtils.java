/*
 * Finds the current process's name by matching this pid among ActivityManager's running app
 * processes, and falls back to the package name.
 */
package authmanager.provider;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

/**
 * Names the process the caller runs in, for the provider's log lines.
 */
public final class ProcessNameUtils {
    private ProcessNameUtils() {
    }

    public static String getProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null && activityManager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        // Reached when the service or its list is unavailable or no entry has this pid; Android
        // names an app's default process after its package.
        return context.getPackageName();
    }
}
