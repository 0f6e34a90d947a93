/*
 * Applies logging settings carried as extras on a policy-change broadcast to CtxLog. onReceive
 * compares the action with CtxPolicyConstants.getPolicyChangeAction() and only then hands the
 * intent to applyLogSettings. Each setting is applied only if its extra is present, so settings
 * left out keep their current values.
 */
package com.pelvaro.worx.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CtxPolicyChangeReceiver extends BroadcastReceiver {
    private static final String TAG = CtxPolicyChangeReceiver.class.getName();

    private void applyLogSettings(Context context, Intent intent) {
        if (intent.hasExtra("CtxLogClearingTime")) {
            // hasExtra guards every read, so these getter defaults apply only when an extra is
            // present with a different type.
            long timeCleared = intent.getLongExtra("CtxLogClearingTime", 0L);
            CtxLog.setClearingTime(timeCleared);
            Log.v(TAG, "clearlog");
        }
        if (intent.hasExtra("CtxLogEnable")) {
            Log.v(TAG, "LogEnabled");
            // Only the value 1 turns logging on; 0 or any other number turns it off.
            CtxLog.setLogEnabled(intent.getIntExtra("CtxLogEnable", 0) == 1, true);
        }
        if (intent.hasExtra("CtxLogMaxFileCount")) {
            Log.v(TAG, "file count");
            int maxFileCount = intent.getIntExtra("CtxLogMaxFileCount", 5);
            CtxLog.setMaxFileCount(maxFileCount, true);
        }
        if (intent.hasExtra("CtxLogMaxFileSize")) {
            Log.v(TAG, "File Size");
            int maxFileSizeLimitMB = intent.getIntExtra("CtxLogMaxFileSize", 2);
            CtxLog.setMaxFileSize(maxFileSizeLimitMB, true);
        }
        if (intent.hasExtra("CtxLogLevel")) {
            Log.v(TAG, "log level");
            int logLevel = intent.getIntExtra("CtxLogLevel", 15);
            CtxLog.setLogLevel(logLevel, true);
        }
        if (intent.hasExtra("CtxLogTarget")) {
            Log.v(TAG, "log target");
            int logTarget = intent.getIntExtra("CtxLogTarget", 3);
            CtxLog.setLogTarget(logTarget, true);
        }
        if (intent.hasExtra("CtxPerfLoggerLevel")) {
            Log.v(TAG, "perf logging");
            int perfLoggerLevel = intent.getIntExtra("CtxPerfLoggerLevel", 0);
            CtxLog.setPerfLoggerLevel(perfLoggerLevel, true);
        }
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context ctx, Intent intent) {
        // Calling equals on the constant makes a null intent action compare unequal, so it falls
        // to the else branch instead of throwing.
        if (CtxPolicyConstants.getPolicyChangeAction().equals(intent.getAction())) {
            applyLogSettings(ctx, intent);
        } else {
            Log.v(TAG, "Got an invalid intent for setting changes.");
        }
    }
}
