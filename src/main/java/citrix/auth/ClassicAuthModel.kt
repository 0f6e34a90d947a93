/*
 * Runs a gateway login flow on a background coroutine scope and reports each step to one
 * AuthCallback as AuthState values. connect normalizes the gateway address and asks
 * ClassicAuthService for requirements. It then either finishes with a session cookie the service
 * already holds or asks the caller for credentials. setCredentials fills the shared
 * ClassicAuthContext, runs a device-profile check when the session requires one, and parses the
 * login response. connect must run first, since it sets the base URL and listener that later calls
 * rely on; reset clears the listener, returns state to LoggedOff and resets the session after
 * failures, cancel and logoff.
 */
package citrix.auth

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import app.cookie.DeviceIdentifier
import app.log.Logger2
import app.vpn.ConnectionStore
import app.vpn.VpnProfile
import com.pelvaro.citrixvpn.AppHolder
import com.pelvaro.worx.sdk.CtxLog
import java.net.URI
import java.net.URISyntaxException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.core.content.ContextCompat

class ClassicAuthModel
constructor(private val logger: Logger2, private val service: ClassicAuthService) {

    // Volatile because coroutines on Dispatchers.Default write it while cancelAuth and logoff read
    // it on the caller's thread before launching.
    @Volatile
    private var state: AuthState = AuthState.LoggedOff.INSTANCE

    private var listener: AuthCallback? = null

    // Every coroutine started through scope is a child of this job.
    private val job: CompletableJob = Job()

    private val scope: CoroutineScope = CoroutineScope(newCoroutineContext())

    private fun newCoroutineContext(): CoroutineContext = job + Dispatchers.Default

    private val session = ClassicAuthContext()

    // Once this runs, listener is null, so any later listener?.onResult in the same coroutine is
    // silently skipped.
    private fun reset() {
        session.reset()
        listener = null
        state = AuthState.LoggedOff.INSTANCE
    }

    fun connect(gatewayFqdn: String, pinnedIp: String, callback: AuthCallback) {

        // Resetting first detaches any previous callback, so results from an older flow no longer
        // reach it.
        reset()

        // A blank gatewayFqdn throws IllegalArgumentException out of connect; a syntax error
        // instead yields "", which only logs and returns without notifying the callback, since the
        // listener is not yet stored.
        val baseUrl = gatewayFqdn.toServerAuthority()
        if (baseUrl.isBlank()) {
            logger.error(TAG, "Invalid gateway URL: $gatewayFqdn")
            return
        }

        session.baseUrl = baseUrl

        listener = callback
        // Set before launching so the first onResult inside the coroutine reports InProgress;
        // state stays InProgress while credentials are awaited.
        state = AuthState.InProgress.INSTANCE

        scope.launch {

            listener?.onResult(state)

            val requirements = service.fetchRequirements(session, pinnedIp)
            if (requirements == null) {
                logger.error(TAG, "Failed to get classic auth requirements, bailing out!")
                listener?.onResult(AuthState.Error("Failed to get classic auth requirements"))
                reset()
                return@launch
            }

            // copy auth requirements
            session.applyAuthRequirements(requirements)

            // Check if a session cookie is available
            val sessionCookie = service.getSessionCookie(session)

            // A non-blank cookie from the service skips the credentials step and goes straight to
            // the set-client call.
            if (!sessionCookie.isBlank()) {
                applyClientResult(sessionCookie)
                return@launch
            }

            // keep waiting for user login
            listener?.onResult(AuthState.UserCredentialsRequired(requirements))
        }
    }

    fun setCredentials(username: String?, password: String?, password2: String?) {

        scope.launch {
            // A username already in the session wins over the argument; null arguments become
            // empty strings.
            if (session.username.isBlank()) {
                session.username = username ?: ""
            }

            session.password = password ?: ""
            session.password2 = password2 ?: ""

            // False means either the flow was reset for a missing profile, or a phone-state
            // permission request is pending; in the latter case the session keeps the credentials
            // and setCredentials can be called again.
            if (!checkDeviceProfile()) {
                return@launch
            }

            handleSessionCookie()
        }
    }

    fun transferLogon() {
        logger.warn(TAG, "Attempting classic transfer logon...")

        scope.launch {
            val isSuccess = service.isAuthenticated(session)

            logger.warn(TAG, "Session transfer result: $isSuccess")

            // On success the cookie is fetched fresh from the service; on failure the server auth
            // is reset but reset() is not called, so the listener stays attached.
            state =
                if (isSuccess) AuthState.Authenticated(getSessionCookie())
                else {
                    service.resetAuth(session)
                    AuthState.Error("Session transfer failed")
                }

            listener?.onResult(state)
        }
    }

    fun cancelAuth() {
        // An authenticated session is not cancelled here; logoff handles that case.
        if (state !is AuthState.Authenticated) {
            scope.launch {
                logger.verbose(TAG, "Auth cancellation requested")
                service.resetAuth(session)
                listener?.onResult(AuthState.UserCancelled.INSTANCE)
                reset()
            }
        }
    }

    fun logoff() {
        logger.verbose(TAG, "User requested logoff")

        // Logoff is only acted on once applyClientResult or transferLogon has set Authenticated.
        if (state !is AuthState.Authenticated) {
            logger.debug(TAG, "User is not logged in")
            return
        }

        scope.launch {
            service.resetAuth(session)
            listener?.onResult(AuthState.LoggedOff.INSTANCE)
            reset()
        }
    }

    fun getSessionCookie(): String {
        return service.getSessionCookie(session)
    }

    private fun handleSessionCookie() {
        val loginResult = service.parseAuthResponse(session)
        logger.warn(TAG, "session cookie response: ${loginResult.result}")

        // Only an AuthError.Success carries the cookie; any other result is reported as AuthFailed
        // and ends the flow.
        if (loginResult.result is AuthError.Success) {
            applyClientResult((loginResult.result as AuthError.Success).sessionCookie)
        } else {
            listener?.onResult(AuthState.AuthFailed(loginResult.result))
            reset()
        }
    }

    // Only SuccessResult changes state; TransferLoginResult keeps the listener and session so the
    // caller can follow up with transferLogon, while every other result is reported and followed
    // by reset.
    private fun applyClientResult(sessionCookie: String) {
        val cookieResponse = service.authenticate(session).result
        logger.warn(TAG, "set-client result: $cookieResponse")
        when (cookieResponse) {
            is AuthResult.SuccessResult -> {
                state = AuthState.Authenticated(sessionCookie)
                listener?.onResult(state)
            }
            is AuthResult.TransferLoginResult -> {
                listener?.onResult(AuthState.TransferLoginRequired(cookieResponse.message))
            }
            is AuthResult.LicenseExceededResult -> {
                listener?.onResult(AuthState.AuthFailed(AuthError.LicenseExceeded.instance))
                reset()
            }
            is AuthResult.NetworkErrorResult -> {
                listener?.onResult(AuthState.AuthFailed(AuthError.NetworkError(cookieResponse.exception)))
                reset()
            }
            is AuthResult.ForbiddenResult -> {
                listener?.onResult(AuthState.AuthFailed(AuthError.Forbidden.instance))
                reset()
            }
            is AuthResult.ErrorResult -> {
                listener?.onResult(AuthState.Error(cookieResponse.message))
                reset()
            }
        }
    }

    private fun checkDeviceProfile(): Boolean {
        // When no NAC check is required the device identity is left untouched and the check
        // passes.
        if (session.isNacCheckRequired) {

            // find VPN profile
            val baseUrl = session.baseUrl
            // A stored connection that is not a VpnProfile is treated the same as no match.
            val profile = ConnectionStore.getInstance().findByServer(baseUrl) as? VpnProfile
            if (profile == null) {
                logger.debug(
                    TAG,
                    "Can't find MDM VPN profile that is being connected! NAC check with user created VPN is not supported, bailing out!"
                )
                listener?.onResult(AuthState.Error("Can't find profile for: $baseUrl"))
                reset()
                return false
            }


            val deviceIdType = profile.deviceIdType
            // A profile with no device id type falls back to reading the identifier from the
            // device itself.
            if (deviceIdType == null || deviceIdType.isBlank()) {
                if (!populateDeviceId(session)) {
                    // populateDeviceId triggered a permission
                    // request to read the device's state.
                    // wait for that to be completed.
                    return false
                }
            } else {
                session.deviceIdType = profile.deviceIdType
                session.deviceId = profile.profileOwnerDeviceId
            }
        }
        return true
    }

    private fun populateDeviceId(session: ClassicAuthContext): Boolean {
        val ctx = AppHolder.Companion.appContext
        if (ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Returns false without resetting, leaving the caller to obtain the permission and
            // retry.
            logger.warn(TAG, "Requesting read phone state permission...")
            listener?.onResult(AuthState.ReadPhoneStatePermissionRequired.INSTANCE)
            return false
        }

        // read user's device info
        val id = DeviceIdentifier.getDeviceId(ctx)
        session.deviceId = id

        val idTypeInt = DeviceIdentifier.getDeviceIdType()
        // Codes 1, 2 and 3 map to the type names; any other code gives an empty type with a
        // warning, while the device id read above is still stored.
        val idType = when (idTypeInt) {
            1 -> "imei"
            2 -> "meid"
            3 -> "macaddress"
            else -> "".also {
                CtxLog.Warning(TAG, "Not adding device id, unknown device id type: $idTypeInt")
            }
        }

        session.deviceIdType = idType

        return true
    }

    // Returns the whole normalized URI string, path included; normalizeScheme lowercases the
    // scheme, and parseServerAuthority throws URISyntaxException when an authority is present but
    // not a valid server authority.
    private fun String.toServerAuthority(): String {
        if (isBlank()) {
            throw IllegalArgumentException("Gateway base URL is empty")
        }

        // URI throws exceptions on invalid URI.
        // Returning an empty string tells callers to not
        // attempt authentication.
        return try {

            val uri = Uri.parse(this@toServerAuthority).normalizeScheme().toString()
            URI(uri).parseServerAuthority().toASCIIString()
        } catch (ex: URISyntaxException) {
            ""
        }
    }

    companion object {
        private const val TAG = "ClassicAuthModel"
    }
}
