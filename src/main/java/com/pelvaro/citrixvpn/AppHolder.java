/*
 * Keeps one holder per process for the application Context and an optional logger, in volatile
 * static fields reached through the Companion object. getOrCreate() sets both on its first call,
 * and getAppContext() and getLoggerOrNull() read them afterwards, so getOrCreate() must run before
 * getAppContext() is used.
 */
package com.pelvaro.citrixvpn;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.log.Logger2;

public final class AppHolder {

    public static final int LIMIT = 8;

    private static volatile AppHolder instance;
    private static volatile Logger2 logger;

    private final Context context;

    public AppHolder(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    private AppHolder(Context context) {
        this.context = context;
    }

    public static final AppHolderCompanion Companion = new AppHolderCompanion(null);

    public static final class AppHolderCompanion {
        private AppHolderCompanion() {
        }

        public AppHolderCompanion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Synchronized on the companion so two threads cannot both create an instance. After the
         * first call the arguments are ignored: a later call with a new logger leaves the old
         * logger, or null, in place.
         */
        public final synchronized AppHolder getOrCreate(Context context, Logger2 logger) {
            Intrinsics.checkNotNullParameter(context, "context");

            AppHolder val = AppHolder.getInstance();
            if(val == null) {
                val = new AppHolder(context);
                AppHolder.setInstance(val);
                if(logger != null) {
                    AppHolder.setLogger(logger);
                }
            }
            return val;
        }

        public final Context getAppContext() {
            AppHolder instance = AppHolder.getInstance();
            // Throws NullPointerException if getOrCreate() has not been called yet.
            Intrinsics.checkNotNull(instance);
            return AppHolder.getContext(instance);
        }

        // Null when no logger has been set yet.
        public final Logger2 getLoggerOrNull() {
            return AppHolder.getLogger();
        }
    }

    public static final AppHolder getInstance() {
        return instance;
    }

    public static final void setInstance(AppHolder appHolder) {
        instance = appHolder;
    }

    public static final Logger2 getLogger() {
        return logger;
    }

    public static final void setLogger(Logger2 l) {
        logger = l;
    }

    public static final Context getContext(AppHolder holder) {
        return holder.context;
    }
}
