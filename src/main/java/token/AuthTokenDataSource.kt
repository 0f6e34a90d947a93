package token

import android.content.Context
import app.jobs.KeyValueListener
import auth.token.network.TokenRequestFactory
import com.google.gson.Gson
import database.SecondaryTokenDataSourceContract
import datasource.DSAuthPrimaryTokenDataSource

/**
 * Every token source in one place: the DS-auth ones (secondary network; primary OIDC network,
 * store network, trusted apps) and the OAuth ones (trusted apps, network).
 */
class AuthTokenDataSource(
    val secondaryNetworkDataSource: SecondaryTokenDataSourceContract,
    val primaryOidcNetworkDataSource: DSAuthPrimaryTokenDataSource,
    val primaryNetworkDataSource: DSAuthPrimaryTokenDataSource,
    val primaryIpcDataSource: DSAuthPrimaryTokenDataSource,
    val context: Context,
    val gson: Gson,
    val logger: KeyValueListener,
    val tokenRequestFactory: TokenRequestFactory,
    val oAuthIpcDataSource: OAuthTokenSource,
    val oAuthNetworkDataSource: OAuthTokenSource,
)
