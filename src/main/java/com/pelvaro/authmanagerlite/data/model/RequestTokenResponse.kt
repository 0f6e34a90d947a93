/*
 * Carries an issued token with its dates, expiry instant and optional URLs, decides whether the
 * token is usable, and rejects incomplete responses. A token is usable only if it is non-empty and
 * its expiry has not passed, and the expiry check logs through a listener injected lazily from
 * Koin.
 */
package com.pelvaro.authmanagerlite.data.model

import app.jobs.KeyValueListener
import com.pelvaro.authmanagerlite.common.exceptions.RequestTokenResponseException
import app.di3.KoinPropertyHost

data class RequestTokenResponse(
    val tokenForService: String,
    val tokenIssuedDate: String,
    val tokenExpiryDate: String,
    val tokenLifeTime: String,
    val token: String,
    val tokenExpiryUTCMillis: Long,
    val webLogoffUrl: String? = null,
    val serviceHintUrl: String? = null
) : KoinPropertyHost {

    @Transient
    private val TAG: String = "RequestTokenResponse"

    // Resolved lazily from the root scope of the Koin instance
    @delegate:Transient
    private val logger: KeyValueListener by getKoin().inject()

    /**
     * With these all-empty defaults, isTokenValid returns false and validate throws on the service
     * field.
     */
    constructor() : this("", "", "", "", "", 0L)

    fun isTokenValid(): Boolean {
        // An empty token short-circuits, so no expiry check or log happens.
        return token.isNotEmpty() && !isTokenExpired()
    }

    /**
     * Copies every field but replaces serviceHintUrl.
     */
    constructor(requestTokenResponse: RequestTokenResponse, serviceHintUrl: String) : this(
        requestTokenResponse.tokenForService,
        requestTokenResponse.tokenIssuedDate,
        requestTokenResponse.tokenExpiryDate,
        requestTokenResponse.tokenLifeTime,
        requestTokenResponse.token,
        requestTokenResponse.tokenExpiryUTCMillis,
        requestTokenResponse.webLogoffUrl,
        serviceHintUrl
    )


    private fun isTokenExpired(): Boolean {
        val time = System.currentTimeMillis()
        // An expiry equal to now still counts as valid, while expiry 1000 with now 1500 is
        // expired.
        val expired = tokenExpiryUTCMillis < time
        logger.onStarted(TAG, "!@ is token expired ? $expired  ")
        return expired
    }

    internal fun validate() {
        // The first blank field in this order decides the message, so a blank issue date and a
        // blank token give "Token issued date empty".
        val sb = when {
            tokenForService.isBlank() -> "For service url empty"
            tokenIssuedDate.isBlank() -> "Token issued date empty"
            tokenExpiryDate.isBlank() -> "Token expiry empty"
            tokenLifeTime.isBlank() -> "Token lifetime empty"
            token.isBlank() -> "Empty Token received"
            else -> ""
        }
        if (sb.isNotEmpty()) throw RequestTokenResponseException(sb)
    }
}
