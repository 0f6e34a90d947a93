/*
 * Sends an active-store update to the trusted packages. Token keys become values through
 * toActiveStoreValues, and these update the rows at the updateActiveStore endpoint whose storeUrl
 * matches the job's selection arguments.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues

class UpdateActiveStoreToTrustedAppsService: TokenPostJobService() {

    private val serviceName = "UpdateActiveStoreService"

    override fun getLogTag() = serviceName

    override fun getOperation() = Operation.UPDATE

    override fun getEndpoint() = "v1/userdetail/updateActiveStore"

    override fun buildContentValues(tokenKeys: Array<String>?): ContentValues? {
        return postTokenUtils.toActiveStoreValues(tokenKeys)
    }

    override fun getSelection(): String {
        return "storeUrl =?"
    }
}
