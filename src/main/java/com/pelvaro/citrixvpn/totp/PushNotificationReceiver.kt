/*
 * Receives the allow and deny actions of push notification 401 and cancels that notification
 * before acting. For allow, a push whose "type" extra is "otp" is answered at once through
 * TotpIntentHandler. Any other push is sent on to PushNotificationActivity, reusing the same
 * intent. Deny and unknown actions are only logged.
 */
package com.pelvaro.citrixvpn.totp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.util.VpnUtils
import com.pelvaro.worx.sdk.CtxLog

class PushNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // close the notification that got us here.
        VpnUtils.cancelNotification(401)

        when (intent.action) {
            "com.pelvaro.citrixvpn.ALLOW_NOTIFY" -> {
                CtxLog.Info(CLASS_NAME, "User is allowing login attempt")

                val cx = context.applicationContext
                // The comparison ignores case, so "OTP" also matches; a missing "type" extra
                // compares as not equal and takes the activity path.
                if ("otp".equals(intent.getStringExtra("type"), true)) {
                    // an "otp" push is answered directly with a computed code
                    val handler = TotpIntentHandler(context, intent)
                    handler.sendCode(cx)
                } else {
                    // any other push is handed to the notification activity
                    intent.action = "com.pelvaro.citrixvpn.PUSH_NOTIFY"
                    intent.setClass(cx, PushNotificationActivity::class.java)
                    // NEW_TASK is needed to start an activity from a receiver's context;
                    // CLEAR_TASK clears any existing task for it first, so the screen starts
                    // fresh.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    cx.startActivity(intent)
                }
            }
            "com.pelvaro.citrixvpn.DENY_NOTIFY" -> {
                // need not do any action
                CtxLog.Info(CLASS_NAME, "User is denying login attempt")
            }
            else -> {
                CtxLog.Warning(CLASS_NAME, "Unknown intent received in push receiver: $intent")
            }
        }
    }

    companion object {
        internal const val CLASS_NAME = "PushReceiver"
    }
}
