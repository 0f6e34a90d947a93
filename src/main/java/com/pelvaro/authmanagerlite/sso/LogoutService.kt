/*
 * Logs out one store URL. shouldRun sends a network logout when a token response is stored for
 * that URL. onActionStart clears WebView session cookies, and performAction logs a local
 * TokenStore result for the URL. finishAction calls deleteStore on the v1/logout endpoint once for
 * each trusted package. The class is open so subclasses can replace shouldRun, as
 * OfflineLogoutService does.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.pm.PackageManager
import android.webkit.CookieManager
import datasource.DSAuthPrimaryTokenDataSource
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import app.di3.AmlClientDependency
import app.di3.KoinPropertyHost
import org.koin.core.qualifier.named
import authmanager.provider.CertHashUtils
import authmanager.provider.TokenProviderClient
import app.token.TokenStore

/**
 * Class to carry out logout operations.
 */
open class LogoutService : ActionJobService() {

    companion object : KoinPropertyHost

    private val ssoUtils: TokenProviderClient by lazy { getKoin().get() }
    private val trustedAppsProvider: CertHashUtils by lazy { getKoin().get() }
    /**
     * Both network sources share one type, so the named qualifier decides which Koin binding is
     * injected.
     */
    private val dsAuthNetwork: DSAuthPrimaryTokenDataSource by lazy {
        getKoin().get(named("primaryTokenAthenaNwkDataSourceName"))
    }
    private val oidcNetwork: DSAuthPrimaryTokenDataSource by lazy {
        getKoin().get(named("primaryTokenOidcNwkDataSourceName"))
    }
    private val userInfoDbOperationHelper: TokenStore by lazy {
        getKoin().get(named("userInfoDBHelperName"))
    }

    open override fun shouldRun(storeUrl: String): Boolean {
        val requestTokenResponse: RequestTokenResponse? =
            userInfoDbOperationHelper.getTokenResponse(storeUrl)
        // With no stored token response there is nothing to send, so this returns true; otherwise
        // the network logout's own result is returned.
        val result = if (null != requestTokenResponse) {
            dsAuthNetwork.logout(requestTokenResponse, storeUrl)
        } else {
            true
        }
        // This runs whether or not the network logout succeeded, so setToken gets storeUrl even
        // when shouldRun returns false.
        val amlClientDependency: AmlClientDependency =
            getKoin().get(named("amlClientDependencyWrapper"))
        amlClientDependency.setToken(storeUrl)
        return result
    }

    override fun onActionStart(data: String) {
        val cookieManager = CookieManager.getInstance()
        // A null callback means no completion notification is requested.
        cookieManager.removeSessionCookies(null)
    }

    override fun performAction(storeUrl: String) {
        val deletedCount = userInfoDbOperationHelper.getRetryCount(storeUrl)
        logger.onStarted("LogoutService", "!@ deleted $deletedCount for self")
    }

    @Throws(PackageManager.NameNotFoundException::class)
    override fun finishAction(storeUrl: String) {
        val validPackages = trustedAppsProvider.getTrustedPackages(context)
        for (authorityName in validPackages) {
            val deletedCount = ssoUtils.deleteStore(authorityName, "v1/logout", storeUrl)
            logger.onStarted("LogoutService", "!@ deleted $deletedCount for app $authorityName")
        }
    }
}
