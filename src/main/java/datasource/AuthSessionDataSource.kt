package datasource

import android.content.Context
import app.jobs.KeyValueListener
import com.google.gson.Gson
import database.SecondaryTokenDataSourceContract

/**
 * The DS-auth token sources in one place: the secondary network source and the three primary
 * ones (OIDC network, store network, trusted apps).
 */
class AuthSessionDataSource(
    val secondaryNetworkDataSource: SecondaryTokenDataSourceContract,
    val primaryOidcNetworkDataSource: DSAuthPrimaryTokenDataSource,
    val primaryNetworkDataSource: DSAuthPrimaryTokenDataSource,
    val primaryIpcDataSource: DSAuthPrimaryTokenDataSource,
    val context: Context,
    val gson: Gson,
    val logger: KeyValueListener,
)
