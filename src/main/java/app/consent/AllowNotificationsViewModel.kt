package app.consent

import androidx.lifecycle.ViewModel
import com.pelvaro.citrixvpn.VpnManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the user's answer to the notifications notice (and the system permission request): it is
 * handed to VpnManager, which then connects with or without notifications.
 */
class AllowNotificationsViewModel : ViewModel() {

    private val showNotice = MutableStateFlow(true)
    private var connectionName: String? = null

    fun initialize() {
        showNotice.value = true
    }

    fun shouldShowNotice(): StateFlow<Boolean> = showNotice

    fun setConnectionName(name: String) {
        connectionName = name
    }

    /** A refusal turns VPN notifications off (VpnManager asks no more); either way the connect goes on. */
    fun onUserResponse(allowed: Boolean) {
        showNotice.value = false
        VpnManager.getInstance().setNotificationsAllowed(allowed, allowed)
        connectionName?.let { VpnManager.getInstance().connectProfile(it) }
    }
}
