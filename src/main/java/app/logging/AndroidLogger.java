package app.logging;

import android.util.Log;

import app.log.Logger;

import kotlin.jvm.internal.Intrinsics;

public final class AndroidLogger implements Logger {
    @Override
    public void debug(String tag, String msg) {
        // Each argument is handed to Intrinsics.checkNotNullParameter with its parameter name before
        // anything is logged.
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
        Log.d(tag, msg);
    }

    @Override
    public void error(String tag, String msg) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(msg, "msg");
        Log.e(tag, msg);
    }
}
