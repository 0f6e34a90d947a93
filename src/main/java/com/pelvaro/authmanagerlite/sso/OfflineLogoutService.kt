/*
 * Logout whose shouldRun returns true without the network logout or setToken.
 */
package com.pelvaro.authmanagerlite.sso

import app.di3.KoinPropertyHost

class OfflineLogoutService : LogoutService() {

    companion object : KoinPropertyHost

    override fun shouldRun(storeUrl: String) = true
}
