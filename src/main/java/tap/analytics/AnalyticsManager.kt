package tap.analytics

import android.content.Context
import android.util.Log
import cas.AuthorizationParams
import cas.CasInstance
import cas.ProductInfo
import cas.Tracker
import com.google.gson.Gson
import com.pelvaro.cas.Data
import com.pelvaro.citrixvpn.analytics.TapEventHubInfoMapper
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * The app's usage analytics: events go to one CAS tracker, which stores them and uploads them to
 * the event hub whose endpoint and token the analytics service hands out.
 */
object AnalyticsManager : CasInstance.CasCallback {
    private const val TAG = "AnalyticsManager"
    private const val TRACKER_TYPE = 1

    /** Preferences file and key of the analytics service address (the endpoint information URL). */
    const val PREFS_NAME = "Analytics"
    const val KEY_SERVICE_URL = "service_url"

    private lateinit var appContext: Context
    private var casInstance: CasInstance? = null
    private var tracker: Tracker? = null
    private val userProperties = ConcurrentHashMap<String, String>()

    /**
     * Creates the tracker; its authorization is fetched in the background, so an unreachable
     * service only delays the upload.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext
        val cas = CasInstance.createInstance(appContext, this, null)
        casInstance = cas
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        val productName = appContext.applicationInfo.loadLabel(appContext.packageManager).toString()
        tracker = cas.createTracker(TRACKER_TYPE, ProductInfo(productName, packageInfo.versionName))
    }

    /** Each value is sent as text; the user properties set so far travel with the event. */
    fun logEvent(name: String, properties: Map<*, *>?) {
        val attributes = HashMap<String, Data>()
        properties?.forEach { (key, value) -> attributes[key.toString()] = Data(value.toString()) }
        if (userProperties.isNotEmpty()) {
            attributes["user_properties"] = Data(JSONObject(userProperties as Map<*, *>))
        }
        tracker?.sendEvent2(name, attributes) ?: Log.w(TAG, "Not initialized, event dropped: $name")
    }

    fun setUserProperty(name: String, value: String) {
        userProperties[name] = value
    }

    /** Fetches the event hub information on an io thread and hands it to CAS. */
    override fun onTrackerAuthorized(trackerId: Int) {
        Single.fromCallable { fetchEventHubInfo() }
            .subscribeOn(Schedulers.io())
            .subscribe({ info ->
                casInstance?.setAuthorization(trackerId, AuthorizationParams(info.endpoint, info.authToken, null, null))
            }, { e -> Log.w(TAG, "Event hub information not fetched: $e") })
    }

    private fun fetchEventHubInfo(): TapEventHubInfoMapper {
        val serviceUrl = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_SERVICE_URL, null)
        val connection = URL(serviceUrl).openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        try {
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            return Gson().fromJson(text, TapEventHubInfoMapper::class.java)
        } finally {
            connection.disconnect()
        }
    }
}
