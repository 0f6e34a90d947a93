/*
 * Sets up the token-posting job to INSERT user values into the v1/userdetail endpoint under the
 * log tag UserInfoService. postTokenUtils.toUserValues builds them from the job's possibly-null
 * array.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

class CopyUserInfoToTrustedAppsService : TokenPostJobService() {

    override fun getOperation() = Operation.INSERT

    override fun getLogTag() = "UserInfoService"

    override fun getEndpoint() = "v1/userdetail"

    override fun getSelection(): String {
        throw UnsupportedOperationException("selection not supported.")
    }

    override fun buildContentValues(data: Array<String>?): ContentValues? {
        return postTokenUtils.toUserValues(data)
    }
}
