package com.pelvaro.citrixvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.pelvaro.worx.sdk.CtxLog;

/**
 * Registered by VpnManager for the idle-mode and power-save changes; tells it when the device has
 * left both, so a VPN held back while idle is brought back.
 */
class PowerEventReceiver extends BroadcastReceiver {
    private final PowerManager powerManager;

    PowerEventReceiver(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CtxLog.Debug("PowerEventReceiver", "Power event: " + intent.getAction());
        if (!powerManager.isDeviceIdleMode() && !powerManager.isPowerSaveMode()) {
            VpnManager.getInstance().onDeviceIdleExit();
        }
    }
}
