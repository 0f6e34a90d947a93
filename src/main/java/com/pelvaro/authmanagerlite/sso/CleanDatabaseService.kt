/*
 * Cleans stored data in this app and in trusted apps. performAction logs the result of the local
 * TokenStore's getAttemptCount. finishAction calls deleteRows on the v1/cleanDatabase endpoint
 * once for each trusted package. Every collaborator is resolved lazily from Koin.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.pm.PackageManager
import app.di3.KoinPropertyHost
import org.koin.core.qualifier.named
import authmanager.provider.CertHashUtils
import authmanager.provider.TokenProviderClient
import app.token.TokenStore

class CleanDatabaseService : ActionJobService() {

    companion object : KoinPropertyHost

    private val trustedAppsProvider: CertHashUtils by lazy { getKoin().get() }
    private val ssoUtils: TokenProviderClient by lazy { getKoin().get() }
    private val userInfoDbOperationHelper: TokenStore by lazy {
        getKoin().get(named("userInfoDBHelperName"))
    }

    /**
     * Returns true for any input, so no condition gates this job.
     */
    override fun shouldRun(data: String) = true

    override fun onActionStart(data: String) {
    }

    override fun performAction(data: String) {
        val deletedCount = userInfoDbOperationHelper.getAttemptCount()
        logger.onStarted("CleanDatabaseService", "!@ deleted $deletedCount for self")
    }

    @Throws(PackageManager.NameNotFoundException::class)
    override fun finishAction(data: String) {
        val validPackages = trustedAppsProvider.getTrustedPackages(context)
        for (authorityName in validPackages) {
            // Unlike AuthDomainChangedService, the third argument is null rather than the job's
            // data string.
            val deletedCount = ssoUtils.deleteRows(authorityName, "v1/cleanDatabase", null)
            logger.onStarted("CleanDatabaseService", "!@ deleted $deletedCount for app $authorityName")
        }
    }
}
