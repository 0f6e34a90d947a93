/*
 * Singleton that watches for newly installed apps and reports only those on a configured list.
 * register() parses the list, stores the callback and registers the receiver on the application
 * context once; the receiver drops updates and unlisted packages before calling back. unregister()
 * clears the callback and list and removes the receiver. AppHolder must hold a context before
 * register() is called.
 */
package com.pelvaro.citrixvpn;

import app.util.VpnUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.pelvaro.worx.sdk.CtxLog;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Monitors package installation events (ACTION_PACKAGE_ADDED) and dispatches the callback
 * when one of the allowed packages is newly added.
 */
public class PackageAddedMonitor {

    private static final String tag = "q3";

    private PackageCallback packageCallback;
    /**
     * Tracks whether packageReceiver is registered, so a repeated register() only swaps the
     * callback and list, and unregister() calls unregisterReceiver only when needed.
     */
    private final AtomicBoolean registered = new AtomicBoolean(false);
    private HashSet allowedPackages;

    BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        // Returns false after unregister(), when the set is null.
        private boolean isAllowedPackage(String packageName) {
            return allowedPackages != null && allowedPackages.contains(packageName);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if(packageCallback == null || intent == null) {
                CtxLog.g(tag, "Received null intent or no callback registered");
                return;
            }
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                Uri data = intent.getData();
                if (null != data) {
                    // For a data URI such as package:com.example.app, this yields com.example.app.
                    String packageName = data.getSchemeSpecificPart();
                    // Check if this is not a package update
                    boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                    CtxLog.g(tag, "Package added: " + packageName + ", replaced: " + replacing);
                    // Reinstalls over an existing app arrive with EXTRA_REPLACING true and are
                    // skipped, as are packages not on the list.
                    if (!replacing && isAllowedPackage(packageName)) {
                        packageCallback.onPackageAdded(packageName);
                    } else {
                        CtxLog.g(tag, "Ignoring package add for: " + packageName);
                    }
                }
            }
        }
    };

    /**
     * The holder class delays creating the singleton until getInstance() first loads it, and class
     * initialization makes that creation happen once.
     */
    private static abstract class InstanceHolder {
        static final PackageAddedMonitor INSTANCE = new PackageAddedMonitor();
    }

    public static PackageAddedMonitor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private PackageAddedMonitor() {
    }

    private HashSet parsePackages(String packageNames) {
        // Splits on either separator and trims each part; for example "com.a.x, com.b.y;com.c.z"
        // becomes {com.a.x, com.b.y, com.c.z}, and duplicates collapse into one entry.
        String[] packages = packageNames.split("[,;]");
        HashSet<String> packageSet = new HashSet<>(packages.length);
        for(String pack : packages) {
            packageSet.add(pack.trim());
        }
        return packageSet;
    }

    public void register(PackageCallback callback, String packageNames) {
        CtxLog.g(tag, MessageFormat.format("{0} package add callback",
                this.packageCallback != null ? "Replacing" : "Adding"));
        allowedPackages = parsePackages(packageNames);
        this.packageCallback = callback;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED broadcasts carry a package: data URI, so the filter needs this
        // scheme or it matches nothing.
        filter.addDataScheme("package");
        if (!registered.get()) {
            VpnUtils.registerReceiverCompat(true, AppHolder.Companion.getAppContext(), packageReceiver, filter);
            registered.set(true);
        }
    }

    public void unregister() {
        CtxLog.g(tag, "Removing package add callback");
        packageCallback = null;
        allowedPackages = null;
        if(registered.get()) {
            AppHolder.Companion.getAppContext().unregisterReceiver(packageReceiver);
            registered.set(false);
        }
    }

    // Callback interface for package addition events
    public interface PackageCallback {
        void onPackageAdded(String packageName);
    }
}
