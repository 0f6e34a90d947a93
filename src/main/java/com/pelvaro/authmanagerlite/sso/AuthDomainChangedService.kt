/*
 * Handles an auth domain change for the domain passed in as oldAuthDomain. performAction logs the
 * result of a local TokenStore call keyed by that domain. finishAction then calls deleteRows on
 * the v1/authDomainChanged endpoint once for each trusted package. Collaborators are resolved
 * lazily from Koin through the companion's getKoin().
 */
package com.pelvaro.authmanagerlite.sso

import android.content.pm.PackageManager
import app.di3.KoinPropertyHost
import org.koin.core.qualifier.named
import authmanager.provider.CertHashUtils
import authmanager.provider.TokenProviderClient
import app.token.TokenStore

class AuthDomainChangedService : ActionJobService() {

    companion object : KoinPropertyHost

    private val trustedAppsProvider: CertHashUtils by lazy { getKoin().get() }
    private val ssoUtils: TokenProviderClient by lazy { getKoin().get() }
    /**
     * The named qualifier selects the TokenStore bound under "userInfoDBHelperName" rather than an
     * unqualified binding.
     */
    private val userInfoDbOperationHelper: TokenStore by lazy {
        getKoin().get(named("userInfoDBHelperName"))
    }

    /**
     * Returns true for any input, so no condition gates this job.
     */
    override fun shouldRun(data: String) = true

    override fun onActionStart(data: String) {
    }

    override fun performAction(oldAuthDomain: String) {
        val deletedCount = userInfoDbOperationHelper.getIndex(oldAuthDomain)
        logger.onStarted("AuthDomainChangedService", "!@ deleted $deletedCount for self")
    }

    @Throws(PackageManager.NameNotFoundException::class)
    override fun finishAction(oldAuthDomain: String) {
        // With two trusted packages, deleteRows runs twice and two lines are logged; an empty list
        // makes no calls.
        val validPackages = trustedAppsProvider.getTrustedPackages(context)
        for (authorityName in validPackages) {
            val deletedCount =
                ssoUtils.deleteRows(authorityName, "v1/authDomainChanged", oldAuthDomain)
            logger.onStarted("AuthDomainChangedService", "!@ deleted $deletedCount for app $authorityName")
        }
    }
}
