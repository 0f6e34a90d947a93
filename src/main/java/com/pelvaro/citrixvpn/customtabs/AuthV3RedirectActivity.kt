/*
 * Receives the auth redirect, hands its data URI to CustomChromeTabLauncherActivity and closes
 * itself straight away.
 */
package com.pelvaro.citrixvpn.customtabs

import android.os.Bundle
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import app.log.Logger2

@AndroidEntryPoint
class AuthV3RedirectActivity : Hilt_AuthV3RedirectActivity() {
    @Inject
    lateinit var logger: Logger2
    /**
     * Forwards the received redirect data to CustomChromeTabLauncherActivity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.verbose("AuthV3RedirectActivity", "got redirect intent: $intent")
        // A null data URI is passed on as is; the launcher's onResume treats missing data as a
        // cancelled auth.
        startActivity(CustomChromeTabLauncherActivity.createIntent(this, intent.data))
        setResult(RESULT_OK)
        finish()
    }
}
