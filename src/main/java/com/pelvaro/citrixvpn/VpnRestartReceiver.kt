/*
 * Starts the Always On VPN through VpnUtils when the device finishes booting, unless VpnManager
 * says a connection is already under way. setReceiverEnabled switches the component on or off
 * through PackageManager, so whether boot broadcasts arrive depends on its last call.
 */
package com.pelvaro.citrixvpn

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.util.VpnUtils

class VpnRestartReceiver : BroadcastReceiver() {
    companion object {
        private val logger get() = AppHolder.getLogger()
        /**
         * The enabled state is stored by PackageManager and persists until changed again.
         */
        fun setReceiverEnabled(appContext: Context, enable: Boolean) {
            logger.verbose("VpnRestartReceiver", "Vpn restart receiver: " + if (enable) "enabled" else "disabled")
            val pm = appContext.getPackageManager()
            pm.setComponentEnabledSetting(ComponentName(appContext, VpnRestartReceiver::class.java), if (enable) 1 else 2, 1)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            logger.verbose("VpnRestartReceiver", "Received boot completed broadcast")
            if (VpnManager.getInstance().isConnecting) {
                logger.verbose("VpnRestartReceiver", "VPN is already connected/connecting, no need to start it again")
                return
            }
            VpnUtils.broadcastAlwaysOnVpnStart(context)
            return
        }
        logger.debug("VpnRestartReceiver", "Received unexpected intent: " + intent.action)
    }
}
