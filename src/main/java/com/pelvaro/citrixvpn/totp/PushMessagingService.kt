/*
 * Receives push messages and posts a notification with Allow and Deny actions. The text is the
 * message's own text when it is not blank; otherwise it is a string resource formatted with the
 * host of the target URL. Each action is a broadcast PendingIntent carrying every data entry as an
 * extra. The request code is the action's hash, so the two intents differ and do not replace each
 * other.
 */
package com.pelvaro.citrixvpn.totp

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelvaro.CitrixVPN.R
import com.pelvaro.worx.sdk.CtxLog
import java.text.MessageFormat

/**
 * Turns a push sign-in request into notification 401 with Allow and Deny. Both actions go to
 * PushNotificationReceiver with the message's data as extras (target, context, tag, type, code,
 * length, message).
 */
class PushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        CtxLog.Info(CLASS_NAME, "Push message received, type: ${data["type"]}")

        // Only the host of the target URL goes into the fallback text, not its path or query.
        val text = data["message"]?.takeIf { it.isNotBlank() }
            ?: MessageFormat.format(getString(R.string.totp_server_message), Uri.parse(data["target"] ?: "").host)
        val notification = Notification.Builder(this, getString(R.string.default_notification_channel_id))
            .setSmallIcon(R.drawable.ic_stat_normal)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setAutoCancel(true)
            .addAction(Notification.Action.Builder(null, getString(R.string.push_allow), action(ALLOW_NOTIFY, data)).build())
            .addAction(Notification.Action.Builder(null, getString(R.string.push_deny), action(DENY_NOTIFY, data)).build())
            .build()
        // Because the id is fixed, a new request replaces any notification still showing from an
        // earlier one.
        getSystemService(NotificationManager::class.java)?.notify(401, notification)
    }

    private fun action(action: String, data: Map<String, String>): PendingIntent {
        // PushNotificationReceiver takes both actions (manifest).
        val intent = Intent(action).setPackage(packageName)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        // FLAG_UPDATE_CURRENT makes a new message's extras replace those of the existing intent
        // with the same action and request code, so an older notification's buttons would send the
        // newest data; FLAG_IMMUTABLE stops whoever fires it from filling in other extras.
        return PendingIntent.getBroadcast(this, action.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    companion object {
        private const val CLASS_NAME = "PushMessagingService"
        private const val ALLOW_NOTIFY = "com.pelvaro.citrixvpn.ALLOW_NOTIFY"
        private const val DENY_NOTIFY = "com.pelvaro.citrixvpn.DENY_NOTIFY"
    }
}
