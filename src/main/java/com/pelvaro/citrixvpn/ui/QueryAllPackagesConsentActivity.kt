/*
 * Shows a consent screen about querying all installed packages, but only when the view model's
 * shouldShowNotice is true; otherwise it closes at once. The user's yes or no answer goes straight
 * to the view model's onUserResponse. Closing the screen after an answer is not done here. As with
 * the notification notice, the "ConnectionName" extra of the latest intent is passed to the view
 * model whenever the activity resumes.
 */
package com.pelvaro.citrixvpn.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import app.consent.ConsentScreensKt
import app.consent.QueryAllPackagesViewModel
import app.ui.AppScaffold
import com.pelvaro.CitrixVPN.R

/**
 * Obtains user consent for querying all installed packages, if it hasn't been given already.
 */
class QueryAllPackagesConsentActivity : ComponentActivity() {

    private val viewModelLazy = viewModels<QueryAllPackagesViewModel>()
    private var pendingIntent: Intent? = null

    private fun obtainViewModel() = viewModelLazy.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContent, so shouldShowNotice has its starting value when the first
        // composition collects it.
        obtainViewModel().initialize()

        setContent {
            val showNotice by obtainViewModel().shouldShowNotice().collectAsState()

            // The flow is collected as state, so a later emission of false also closes an already
            // visible screen.
            if (!showNotice) {
                // No need to show notice
                finish()
                return@setContent
            }

            AppScaffold(showTopBar = false) {
                // The labels are left to their defaults (defaultBits 8 and 16).
                ConsentScreensKt.myContent(
                    stringResource(id = R.string.query_all_packages_consent_title),
                    stringResource(id = R.string.query_all_packages_consent_message),
                    obtainViewModel()::onUserResponse,
                    0, 0, currentComposer, 0, 24,
                )
            }
        }

        pendingIntent = this.intent
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A null intent does not replace the stored one.
        if (intent != null) {
            // Keep the new Intent for onResume()
            pendingIntent = intent
        }
    }

    override fun onResume() {
        super.onResume()

        // pendingIntent is kept after use, so each resume sets the same connection name again.
        pendingIntent?.let {
            val connectionName = it.getStringExtra("ConnectionName")
            if (connectionName != null) {
                obtainViewModel().setConnectionName(connectionName)
            }
        }
    }
}
