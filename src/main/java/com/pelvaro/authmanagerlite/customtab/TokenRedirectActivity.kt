/*
 * Forwards the data URI of the intent that launched it to CustomChromeTabLauncherActivity, then
 * finishes immediately.
 */
package com.pelvaro.authmanagerlite.customtab

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class TokenRedirectActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        startActivity(CustomChromeTabLauncherActivity.createIntent(this, this.intent.data))
        finish()
    }
}
