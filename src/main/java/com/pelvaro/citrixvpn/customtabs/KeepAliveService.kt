/*
 * Bound service that returns one shared, empty Binder from its companion object to every client
 * and does nothing else.
 */
package com.pelvaro.citrixvpn.customtabs

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class KeepAliveService : Service() {
    companion object {
        private val binder = Binder()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }
}
