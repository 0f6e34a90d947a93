/*
 * Asks for the POST_NOTIFICATIONS permission, showing an in-app notice first when needed. The
 * composition registers a permission-request launcher and then checks three cases. If the
 * permission is already granted, it closes and reports true. If the system gives no rationale and
 * the view model's shouldShowNotice is false, it closes without reporting. Otherwise it shows a
 * yes/no consent screen: yes opens the system permission dialog, whose result closes the screen
 * and goes to the view model, and no closes it and reports false. The "ConnectionName" extra of
 * the starting or newest intent is passed to the view model on every resume.
 */
package com.pelvaro.citrixvpn.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.consent.AllowNotificationsKt
import app.consent.AllowNotificationsViewModel
import app.consent.ConsentScreensKt
import app.ui.AppScaffold
import com.pelvaro.CitrixVPN.R
import com.pelvaro.worx.sdk.CtxLog

/**
 * Obtains user consent for granting the POST_NOTIFICATIONS permission to the app, if it hasn't
 * been granted already.
 */
class AllowNotificationsNoticeActivity : ComponentActivity() {

    private val permission = "android.permission.POST_NOTIFICATIONS"
    private val viewModelLazy = viewModels<AllowNotificationsViewModel>()
    private var pendingIntent: Intent? = null

    private fun obtainViewModel() = viewModelLazy.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setContent, since the composition reads shouldShowNotice right away.
        obtainViewModel().initialize()

        setContent {
            // collectAsState recomposes this block whenever the flow emits, so every check below
            // runs again with the new value.
            val showNotice by obtainViewModel().shouldShowNotice().collectAsState()

            val startPermissionRequest =
                AllowNotificationsKt.allowNotificationsGrant({ isGranted: Boolean ->
                    finish()

                    if (!isGranted) {
                        CtxLog.Info(CLASS_NAME, "User has denied POST_NOTIFICATION permission")
                    }
                    obtainViewModel().onUserResponse(isGranted)
                }, currentComposer, 0)

            // Checked on every composition, so a permission granted elsewhere closes the screen on
            // the next recomposition.
            if (ContextCompat.checkSelfPermission(applicationContext, permission) == PackageManager.PERMISSION_GRANTED) {
                // Already allowed
                finish()
                obtainViewModel().onUserResponse(true)
                return@setContent
            }

            // Show notice if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                CtxLog.Info(CLASS_NAME, "Showing POST_NOTIFICATIONS permission request notice")
            } else if (!showNotice) {
                // No need to show notice
                finish()
                return@setContent
            }

            AppScaffold(showTopBar = false) {
                ConsentScreensKt.myContent(
                    stringResource(id = R.string.allow_notifications_notice_title),
                    stringResource(id = R.string.allow_notifications_notice_message),
                    { userSaysYes: Boolean ->
                        if (userSaysYes) {
                            // Show request dialog
                            startPermissionRequest.launch(permission)
                        } else {
                            // finish() is only a request, so the call to the view model below
                            // still runs.
                            finish()
                            obtainViewModel().onUserResponse(false)
                        }
                    },
                    R.string.yes,
                    R.string.no,
                    currentComposer, 0, 0,
                )
            }
        }

        // Assigned after setContent but before the first onResume, which reads it.
        pendingIntent = this.intent
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A null intent leaves the previously stored one in place.
        if (intent != null) {
            // Keep the new Intent for onResume()
            pendingIntent = intent
        }
    }

    override fun onResume() {
        super.onResume()

        // pendingIntent is never cleared, so the same connection name is set again on each resume;
        // an intent without the extra changes nothing.
        pendingIntent?.let {
            val connectionName = it.getStringExtra("ConnectionName")
            if (connectionName != null) {
                obtainViewModel().setConnectionName(connectionName)
            }
        }
    }

    companion object {
        private const val CLASS_NAME = "AllowNotifications"
    }
}
