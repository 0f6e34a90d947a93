/*
 * Sets up the token-posting job to INSERT token values into the v1/oidc endpoint under the log tag
 * OAuthService. postTokenUtils.toTokenValues builds them from the job's possibly-null array.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

class CopyOAuthToTrustedAppsService : TokenPostJobService() {

    override fun getOperation() = Operation.INSERT

    override fun getLogTag() = "OAuthService"

    override fun getEndpoint() = "v1/oidc"

    override fun getSelection(): String {
        throw UnsupportedOperationException("selection not supported.")
    }

    override fun buildContentValues(data: Array<String>?): ContentValues? {
        return postTokenUtils.toTokenValues(data)
    }
}
