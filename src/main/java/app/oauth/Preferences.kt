package app.oauth

import com.pelvaro.authmanagerlite.data.model.TokenRequestParams
import io.reactivex.Observable

/**
 * The DS-auth secondary token repository: a token for the request's service, from the cache or
 * the network.
 */
interface Preferences {
    fun requestToken(tokenRequest: TokenRequestParams, networkFallback: Boolean = true): Observable<*>
}
