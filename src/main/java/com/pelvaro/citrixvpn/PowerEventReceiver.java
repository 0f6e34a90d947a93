package com.pelvaro.citrixvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Registered by VpnManager for power-save and idle-mode changes; when the device leaves idle, the
 * tunnel is reconnected or the Always-On VPN restarted.
 */
public class PowerEventReceiver extends BroadcastReceiver {
    private final PowerManager powerManager;

    public PowerEventReceiver(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(intent.getAction()) && !powerManager.isDeviceIdleMode()) {
            VpnManager.getInstance().onDeviceIdleExit();
        }
    }
}
