package app.consent

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.pelvaro.citrixvpn.VpnManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the user's consent to querying all installed packages (needed for per-app VPN profiles).
 * An accepted consent is kept in VPN_METADATA, where VpnManager reads it, and resumes the connect.
 */
class QueryAllPackagesViewModel(application: Application) : AndroidViewModel(application) {

    private val showNotice = MutableStateFlow(true)
    private var connectionName: String? = null

    private fun metadata() = getApplication<Application>().getSharedPreferences("VPN_METADATA", Context.MODE_PRIVATE)

    fun initialize() {
        showNotice.value = !metadata().getBoolean(CONSENT_ACCEPTED, false)
    }

    fun shouldShowNotice(): StateFlow<Boolean> = showNotice

    fun setConnectionName(name: String) {
        connectionName = name
    }

    /** A yes is stored and the connect goes on; a no ends the connect. Either closes the notice. */
    fun onUserResponse(accepted: Boolean) {
        if (accepted) {
            metadata().edit().putBoolean(CONSENT_ACCEPTED, true).apply()
        }
        showNotice.value = false
        if (accepted) {
            connectionName?.let { VpnManager.getInstance().connectProfile(it) }
        }
    }

    companion object {
        private const val CONSENT_ACCEPTED = "query_all_packages_consent_accepted"
    }
}
