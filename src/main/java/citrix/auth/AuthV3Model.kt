/*
 * Runs a gateway login flow and reports each outcome through an AuthStateCallback. startDetection
 * must run first, because it is the only place that sets state.baseUrl, and that URL has to be
 * non-blank for startAuth to go ahead. startAuth fetches the requirements and opens an auth tab.
 * onAuthTokenReceived then takes the webview token, gets a session cookie and makes the set-client
 * request. Every step writes into one shared AuthV3Context. The work runs in coroutines on
 * Dispatchers.Default, and authJob holds the step now running so that cancelAuth can stop it.
 */
package citrix.auth

import features.FeatureFlagReader
import app.log.Logger2
import app.util.VpnUtils
import com.pelvaro.citrixvpn.customtabs.CustomTabsLauncher
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.TimeUnit

// Creates context and provides an interface for clients to authenticate
class AuthV3Model(private val logger: Logger2,
                  private val authV3Service: WebViewSessionStore,
                  private val authV3LoginHelper: AuthTabLauncher,
                  private val authV3WebViewSchemeProvider: CustomTabsLauncher,
                  private val featureFlagReader: FeatureFlagReader
) {
    /**
     * Parent of every coroutine launched here, because createContext combines it with
     * Dispatchers.Default.
     */
    private val job = Job()
    private val scope = CoroutineScope(createContext())

    private var callback: AuthStateCallback? = null

    /**
     * Set by startAuth and onAuthTokenReceived, each overwriting the other. transferSession and
     * detection coroutines are not stored, so cancelAuth cannot stop them.
     */
    @Volatile
    private var authJob: Job? = null

    private val state: AuthV3Context = AuthV3Context()
    /**
     * Written inside coroutines and read on the caller's thread by cancelAuth and logoff, hence
     * volatile.
     */
    @Volatile
    private var authState: AuthState = AuthState.LoggedOff.INSTANCE

    /**
     * Once this drops the callback, later reports through the stored field do nothing until
     * startAuth stores a new one.
     */
    private fun reset() {
        state.clear()
        callback = null
        authState = AuthState.LoggedOff.INSTANCE
    }

    private fun buildSetClientRequestFor(authContext: AuthV3Context): SetClientResponse? =
            authV3Service.getResponse(authContext)

    private fun buildLogonRequestFor(authContext: AuthV3Context): WebViewDoneResponse? =
            authV3Service.parseResponse(authContext)

    private fun requestAuth(baseUrl: String, startPath: String): AuthenticationRequirements? =
            authV3Service.buildRequirements(baseUrl, startPath)

    private fun createContext(): CoroutineContext = job + Dispatchers.Default

    /**
     * Falls back to an empty string, so Authenticated always gets a non-null value.
     */
    private fun readAuthResult(): String = authV3Service.getSessionCookie() ?: ""

    /**
     * Has no effect once Authenticated. Otherwise it reports UserCancelled before reset, because
     * resetting first would null the callback and lose the report.
     */
    fun cancelAuth() {
        if (authState is AuthState.Authenticated) return
        authJob?.cancel()
        scope.launch {
            logger.verbose(TAG, "Auth cancellation requested")

            authV3Service.setState(state)
            callback?.onAuthStateChanged(AuthState.UserCancelled.INSTANCE)
            reset()
        }
    }

    /**
     * Only an Authenticated session is cleared. It clears the service state, reports LoggedOff,
     * then resets.
     */
    fun logoff() {
        logger.verbose(TAG, "User requested logoff")
        if (authState !is AuthState.Authenticated) {
            logger.debug(TAG, "User is not logged in")
            return
        }
        scope.launch {
            authV3Service.clearState(state)
            callback?.onAuthStateChanged(AuthState.LoggedOff.INSTANCE)
            reset()
        }
    }

    /**
     * If hasState is false, setState runs first and then Error is reported. The new authState is
     * reported through the stored callback, which may be null.
     */
    fun transferSession() {
        logger.warn(TAG, "Attempting session transfer...")
        scope.launch {
            val result = authV3Service.hasState(state)
            logger.warn(TAG, "Session transfer result: $result")
            authState = if (result) {
                AuthState.Authenticated(readAuthResult())
            } else {
                authV3Service.setState(state)
                AuthState.Error("Session transfer failed")
            }

            callback?.onAuthStateChanged(authState)
        }
    }

    /**
     * The 10-second limit is TimeUnit.SECONDS.toMillis(10), which is 10000 ms. onDetected receives
     * null when the flag disables AuthV3 or the time runs out, and readValue's result otherwise.
     */
    fun startDetection(baseUrl: String, pinnedIp: String, detectionCallback: DetectionCallback) {
        reset()
        scope.launch {
            withTimeoutOrNull(TimeUnit.SECONDS.toMillis(10)) {
                val isAuthV3Disabled = featureFlagReader.getFlags().isAuthV3Disabled()
                if (isAuthV3Disabled) {
                    logger.verbose(TAG, "AuthV3 support disabled via feature flag, using legacy auth...")
                    return@withTimeoutOrNull null
                }

                logger.verbose(TAG, "AuthV3 support requested, trying to detect it on gateway...")
                // trimEnd strips every trailing slash, so "gw//" becomes "gw". When the flag
                // disables AuthV3, baseUrl is left empty and a later startAuth fails.
                state.baseUrl = baseUrl.trimEnd('/')
                return@withTimeoutOrNull authV3Service.readValue(state.baseUrl, pinnedIp)
            }.also {
                detectionCallback.onDetected(it)
            }
        }
    }

    fun startAuth(startPath: String, callback: AuthStateCallback) {
        // baseUrl is set only by startDetection with AuthV3 enabled. This error goes to the
        // given callback, because startDetection's reset() has cleared the stored one.
        if (state.baseUrl.isBlank() || startPath.isBlank()) {
            logger.error(TAG, "Auth V3 base or start URL is empty, bailing out.")
            scope.launch {
                callback.onAuthStateChanged(AuthState.Error("Auth V3 base or start URL is empty"))
            }
            return
        }

        // InProgress is set and reported on the caller's thread, before any background work
        // begins.
        authState = AuthState.InProgress.INSTANCE
        this.callback = callback
        callback?.onAuthStateChanged(authState)
        authJob = scope.launch {
            val requirements = requestAuth(state.baseUrl, startPath)
            // If cancelAuth fired while requestAuth ran, this stops without storing the result or
            // reporting anything.
            if (!isActive) return@launch
            state.authenticationRequirements = requirements

            logger.verbose(TAG, "Got auth requirements: ${state.authenticationRequirements}")
            if (state.authenticationRequirements == null) {
                logger.error(TAG, "Failed to get auth requirements, bailing out!")
                this@AuthV3Model.callback?.onAuthStateChanged(AuthState.Error("Failed to get auth requirements"))
                reset()
                return@launch
            }

            state.authenticationRequirements?.let {
                // The auth tab opens the URL the scheme provider builds from the requirements'
                // startUrl.
                authV3LoginHelper.launchAuthTab(authV3WebViewSchemeProvider.getAuthUrl(it.startUrl))
            }
        }
    }

    /**
     * The token is stored even when empty. The empty case reports and resets on the caller's
     * thread, not in scope.
     */
    fun onAuthTokenReceived(authToken: String) {
        state.authToken = authToken
        if (authToken.isEmpty()) {
            logger.error(TAG, "Got empty auth token from webview, bailing authentication")
            this@AuthV3Model.callback?.onAuthStateChanged(AuthState.Error("Got empty auth token from webview"))
            reset()
            return
        }

        authJob = scope.launch {
            logger.warn(TAG, "Got webview auth token: ${VpnUtils.maskCredentialDefault(state.authToken ?: "")}, proceeding")
            val webViewDoneResponse = buildLogonRequestFor(state)
            val cookie = authV3Service.getSessionCookie()
            // Checked only after both calls return, so a cancel during either call still drops
            // their results.
            if (!isActive) return@launch
            logger.warn(TAG, "Got session cookie response. Cookie: ${VpnUtils.maskCredentialDefault(cookie ?: "")}")
            // A null response, a null cookie or a blank cookie all count as failure.
            if (webViewDoneResponse == null || cookie == null || cookie.isBlank()) {
                logger.error(TAG, "Failed to get session cookie, bailing out.")
                this@AuthV3Model.callback?.onAuthStateChanged(AuthState.Error("Failed to get session cookie"))
                reset()
                return@launch
            }

            state.webViewDoneResponse = webViewDoneResponse
            state.cookie = cookie

            logger.verbose(TAG, "Performing set-client request")
            val setClientResponse = buildSetClientRequestFor(state)
            if (!isActive) return@launch
            state.setClientResponse = setClientResponse
            if (state.setClientResponse == null) {
                this@AuthV3Model.callback?.onAuthStateChanged(AuthState.Error("Failed to get set-client response"))
                reset()
                return@launch
            }

            // Only an explicit true leads to TransferLoginRequired, with the default message when
            // none is given. False or a missing response goes on to Authenticated.
            if (state.setClientResponse?.isTransferLoginRequired == true) {
                authState = AuthState.TransferLoginRequired(
                    state.setClientResponse?.transferLoginMessage ?: "Transfer Logon requested"
                )
                this@AuthV3Model.callback?.onAuthStateChanged(authState)
            } else {
                // On success the context is not reset, so a later logoff can still find
                // Authenticated and clear the state.
                authState = AuthState.Authenticated(readAuthResult())
                callback?.onAuthStateChanged(authState)

            }
        }
    }

    companion object {
        const val TAG = "AuthV3Model"
    }
}
