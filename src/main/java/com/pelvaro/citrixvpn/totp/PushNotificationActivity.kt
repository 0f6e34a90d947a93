/*
 * Shows a pending push login request and lets the user approve or reject it. onCreate loads the
 * stored tokens, builds the layout, registers an activity-result launcher and wires the two
 * buttons. The launching intent, and any later one delivered to onNewIntent, is kept in
 * pendingIntent and only processed in onResume. There, handleIntent builds a TotpIntentHandler and
 * fills in the message text. Allow passes the launcher to that handler; a RESULT_OK result sends
 * the code, and any other result shows a not-sent message. Deny simply closes the screen.
 */
package com.pelvaro.citrixvpn.totp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.util.VpnUtils
import com.pelvaro.CitrixVPN.R
import com.pelvaro.worx.sdk.CtxLog

class PushNotificationActivity : AppCompatActivity() {
    /**
     * Replaced for each PUSH_NOTIFY intent; the button and result callbacks use the latest handler
     * and do nothing while it is still null.
     */
    private var handler: TotpIntentHandler? = null
    private var pendingIntent: Intent? = null

    companion object {
        private const val CLASS_NAME = "PushNotificationActivity"
        private const val PUSH_NOTIFY = "com.pelvaro.citrixvpn.PUSH_NOTIFY"
    }

    private fun handleIntent(intent: Intent) {
        // Intents with any other action are ignored, so the previous handler and message text stay
        // in place.
        if (PUSH_NOTIFY == intent.action) {
            CtxLog.g(CLASS_NAME, "Got new push notification intent")

            handler = TotpIntentHandler(this, intent)
            // If the notification cannot be prepared, the activity closes before the message view
            // is touched.
            if (!handler!!.prepareNotification()) {
                finish()
                return
            }

            val messageText: TextView = requireViewById(R.id.push_message)
            messageText.text = handler?.getMessage()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        VpnUtils.setSecureWindow(this, true)

        super.onCreate(savedInstanceState)

        // Tokens are loaded here so they are available before onResume hands the intent to
        // TotpIntentHandler.
        TotpRegistry.loadTokens(applicationContext)

        // store the intent now and handle it in onResume()
        pendingIntent = intent

        setContentView(R.layout.activity_push_notification)

        // AndroidX requires activity-result launchers to be registered before the activity is
        // started, so this cannot move into the click listener or onResume.
        val launcher =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) {
                if (it.resultCode == Activity.RESULT_OK) {
                    handler?.sendCode(this)
                } else {
                    VpnUtils.showMessageWithFlags(this, R.string.totp_not_sent, -1)
                }
            }

        // set up the allow button's click listener
        requireViewById<Button>(R.id.allow).setOnClickListener {
            handler?.launchPendingIntent(launcher)
        }

        // set up the deny button's click listener
        requireViewById<Button>(R.id.deny).setOnClickListener {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        // Only stored here; onResume, which runs after a new intent is delivered, does the
        // handling.
        pendingIntent = intent

        super.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        pendingIntent?.let {
            handleIntent(it)
        }
        // Cleared so that a later resume, such as returning from the launched activity, does not
        // handle the same intent twice.
        pendingIntent = null
    }
}
