package com.pelvaro.authmanagerlite.customtab

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/*
Receives the OIDC redirect and forwards its data to CustomChromeTabLauncherActivity
* */
class OIDCRedirectActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Forwards the redirect URI, which may be null, then finishes so this activity does not
        // stay on the back stack.
        startActivity(CustomChromeTabLauncherActivity.createIntent(this, this.intent.data))
        finish()
    }
}
