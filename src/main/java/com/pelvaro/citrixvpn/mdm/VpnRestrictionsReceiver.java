/*
 * Reacts to a managed-configuration broadcast by logging it and having ManagedConfigLoader reload
 * the settings, passing the application context rather than the short-lived receiver context.
 */
package com.pelvaro.citrixvpn.mdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.worx.sdk.CtxLog;

import app.vpn.ManagedConfigLoader;

/**
 *  Receives managed configuration updates from the MDM and reloads them.
 */
public class VpnRestrictionsReceiver extends BroadcastReceiver {

    private static final String TAG = VpnRestrictionsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        CtxLog.Info(TAG, "Received managed configuration update from MDM");
        ManagedConfigLoader.loadManagedConfigurations(context.getApplicationContext());
    }
}
