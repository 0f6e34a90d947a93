/*
 * Lets code outside app.auth build an AuthConfig, whose constructor is package-private.
 */
package app.auth;

import android.content.Context;

import certs.CertSelection;

public abstract class AuthConfigFactory {

    public static AuthConfig create(Context context, CertSelection.AuthType chooser) {
        return new AuthConfig(context, chooser);
    }
}
