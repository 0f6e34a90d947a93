/*
 * Sets up the token-posting job to INSERT account values into the v1/token endpoint under the log
 * tag DSAuthService. postTokenUtils.toAccountValues builds those values from the job's
 * possibly-null array.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

class CopyDSAuthToTrustedAppsService : TokenPostJobService() {

    override fun getOperation() = Operation.INSERT

    override fun getLogTag() = "DSAuthService"

    override fun getEndpoint() = "v1/token"

    override fun getSelection(): String {
        throw UnsupportedOperationException("selection not supported.")
    }

    override fun buildContentValues(data: Array<String>?): ContentValues? {
        return postTokenUtils.toAccountValues(data)
    }
}
