/*
 * Drives a VPN connection from profile selection through gateway login to starting the tunnel
 * service, then reacts to tunnel, network and power events. connectProfile turns a
 * SharedPreferences or VpnProfile into ConnectionSettings, checks client-key access on an
 * AsyncTask and starts a GatewayLoginTask, whose AuthFlowCallbacks choose classic, AuthV3 or
 * Athena login and end in VPN consent and connectVpnService. VpnCallbacks, registered in init,
 * updates the state field, status notification, network monitor and power receiver, and schedules
 * Always-On restarts with backoff. init must run first, since it sets context, preferences and the
 * main handler. authInProgress admits one login attempt at a time.
 */
package com.pelvaro.citrixvpn;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.athena.AthenaHelper;
import com.pelvaro.citrixvpn.ui.AllowNotificationsNoticeActivity;
import com.pelvaro.citrixvpn.ui.QueryAllPackagesConsentActivity;
import com.pelvaro.worx.sdk.CtxLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import tap.analytics.AnalyticsManager;
import tap.analytics.VpnTunnelEventBuilder;
import citrix.auth.AuthState;
import citrix.auth.AuthError;
import citrix.auth.AuthV3Model;
import citrix.auth.ClassicAuthModel;
import citrix.auth.ClassicAuthRequirements;
import citrix.auth.DeviceCheckReason;
import citrix.auth.LangResourceValues;
import certs.CertSelection;
import features.FeatureFlags;
import app.cookie.ConnectionSettings;
import app.cookie.HttpClientHolder;
import app.vpn.login.GatewayLoginTask;
import app.vpn.ConnectionStore;
import app.vpn.VpnProfile;
import net.zentanor.TrafficStats;
import app.cert.PinningTrustManager;
import app.vpn.client.TunnelListener;
import app.vpn.client.VpnController;
import app.net.UserAgent;
import app.util.VpnUtils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide singleton reached through getInstance. Its fields describe one connection attempt
 * and the session that follows, so connectProfile resets most of them before each new attempt,
 * while the restart backoff and reconnect flags survive between attempts and are cleared mainly in
 * onConnected.
 */
public class VpnManager
{
    /**
     * Upper bound for the doubling delay in scheduleRestart: 5 minutes, or 300000 ms, so the delay
     * stops growing once it reaches this value.
     */
    private static final long MAX_RESTART_DELAY_MS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Starting restart delay of 5000 ms; resetRestartBackoff restores it, together with a zero
     * restart count, whenever a tunnel comes up.
     */
    private static final long BASE_RESTART_DELAY_MS = TimeUnit.SECONDS.toMillis(5);
    private Context context;
    private SharedPreferences preferences;
    /**
     * Holds what ConnectionStore.findProfile returned: a SharedPreferences for a user profile or a
     * VpnProfile for an MDM profile. Most readers branch on instanceof; registerPerAppListener
     * casts directly, relying on perAppVpn, which only the VpnProfile branch of connectProfile
     * sets.
     */
    private Object profile;
    private TunnelListener vpnListener;
    private VpnUiCallbacks uiCallbacks;
    /**
     * Settings for the current attempt, rebuilt in connectProfile and set to null before the
     * profile lookup; connectVpnService and getConnectionName check for null, while the auth
     * callbacks expect it to have been built.
     */
    private ConnectionSettings connection = null;
    private Looper mainLooper = null;
    private Handler mainHandler = null;
    /**
     * Read without locking by isAlwaysOn and written by connectAlwaysOn, by the MDM branch of
     * connectProfile and by updateAlwaysOnState. It decides whether permission prompts are skipped
     * and whether tunnel failures lead to a restart instead of a callback to vpnListener.
     */
    private volatile boolean alwaysOn;
    /**
     * Records which client finished login, true after AuthV3 and false after classic, so
     * sendLogoutRequest logs off through the same client; that method then resets it to false.
     */
    private volatile boolean useAuthV3;
    private ClassicAuthModel classicClient;
    private AuthV3Model authV3Client;
    /**
     * True only while the current profile is a VpnProfile; it selects the "Disabled" certificate
     * option for an empty alias, the MDM rule in updateAlwaysOnState and the audit configuration
     * string.
     */
    private boolean isMdmProfile = false;
    /**
     * Timer for Athena token polling; non-null only between startAthenaPolling and
     * stopAthenaPolling.
     */
    private CountDownTimer athenaPollTimer = null;
    /**
     * True while polling runs: stopAthenaPolling uses it to know a timer exists, showProgress to
     * suppress dialogs, and onCloudLoginResult to choose between reporting a failure and waiting
     * for the next tick.
     */
    private boolean athenaPolling = false;
    /**
     * Set by startCloudLogin and cleared by onCloudLoginResult or cancelAuthTask; a poll tick
     * skips connectCloudGateway while it is true, so ticks don't start a second fetch while one
     * runs.
     */
    private boolean athenaFetchInProgress = false;
    private String clientId;
    /**
     * The login task of the current attempt; cancelAuthTask cancels and drops it, and
     * showAuthenticationActivity reads a null value as an attempt that was cancelled.
     */
    private GatewayLoginTask authTask = null;
    /**
     * Turned on only by a per-app MDM profile; it switches on the package-added monitor and the
     * per-app audit fields.
     */
    private boolean perAppVpn = false;
    private boolean perAppAllow = false;
    /**
     * Worker threads used by the client-certificate chooser to show the picker and by
     * handleServerCertificate to reject a certificate when no UI is attached, moving that work off
     * the thread that asked for it.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Created anew for each attempt in connectProfile; a non-null value means an earlier attempt
     * ran, which is when connectProfile stops any Athena polling it may have left running.
     */
    private AuthFlowCallbacks authCallbacks = null;
    /**
     * Raw map of string keys to string values sent as the "vpn_authentication" analytics event;
     * buildAuditProperties clears and seeds it per attempt, and the error, cancel and success
     * paths add failure_reason, result and gateway fields before it is logged.
     */
    private final Map failureDetails = new HashMap<>();


    /**
     * The JVM creates InstanceHolder.INSTANCE on first access to the holder class, and class
     * initialisation runs once even with concurrent callers, so every caller gets the same object.
     */
    public static VpnManager getInstance()
    {
        return InstanceHolder.INSTANCE;
    }


    /**
     * Initializes the VPN manager singleton.
     */
    public static void init(Context context, AuthV3Model authV3, ClassicAuthModel authClassic)
    {
        VpnManager instance = VpnManager.getInstance();
        // Keeps the application context, not the caller's, so the long-lived singleton does not
        // hold an Activity; activities started from it later need FLAG_ACTIVITY_NEW_TASK.
        instance.context = context.getApplicationContext();
        // The same "VPN_METADATA" file that requestQueryAllPackagesConsent reads for its consent
        // flag; here it stores LAST_USED_PROFILE.
        instance.preferences = context.getSharedPreferences("VPN_METADATA", Context.MODE_PRIVATE);
        instance.mainLooper = Looper.getMainLooper();
        instance.mainHandler = new Handler(instance.mainLooper);
        // Each call to init builds a new VpnCallbacks and hands it to VpnController, which is how
        // tunnel events reach this manager.
        VpnController.getInstance().addListener(instance.createVpnListener());
        // Must come after the context assignment above, since building the notification reads
        // strings and creates the channel through it.
        instance.createStatusNotification();
        instance.authV3Client = authV3;
        instance.classicClient = authClassic;
        // The power services are kept for isDeviceIdle and isIgnoringBatteryOptimizations, which
        // run only when a restart is being considered.
        instance.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        instance.usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    }


    /**
     * Builds the one status-notification builder kept for the life of the process;
     * updateVpnNotification later changes its text and posts it as id 201, and
     * buildConnectingNotification resets that text for the service start.
     */
    private void createStatusNotification()
    {
        String channelId = VpnUtils.createDefaultChannel(context);
        statusNotification = new NotificationCompat.Builder(context, channelId);
        Intent autoLaunchIntent = new Intent(context, StatisticsActivity.class);
        autoLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on, and FLAG_UPDATE_CURRENT
        // reuses the request-code-0 PendingIntent instead of creating another one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, autoLaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null)
        {
            statusNotification.setContentIntent(pendingIntent);
        }
        // Ongoing together with only-alert-once keeps the notification pinned and silent when
        // updateVpnNotification changes its text again and again.
        statusNotification.setContentTitle(context.getString(R.string.app_is_running)).setContentText(context.getText(R.string.statusConnecting)).setSubText(context.getString(R.string.tap_for_more_info)).setSmallIcon(R.drawable.ic_stat_normal).setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE);
        // From API 31 the platform may defer showing a foreground-service notification; the
        // immediate behaviour shows this one as soon as the service starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setNotificationChannelForSdk31();
    }


    /**
     * Set/clear a callback for VPN status
     *
     * @param listener Callback to invoke on different notification
     */
    public void setVpnListener(TunnelListener listener)
    {
        // VpnCallbacks forwards tunnel events to this listener without a null check, so one must
        // be set before a tunnel starts reporting.
        vpnListener = listener;
    }


    /**
     * Set/clear UI callbacks.
     */
    public void setUiCallbacks(VpnUiCallbacks callbacks)
    {
        // The UI is optional: paths that would show a dialog, progress or activity check for null
        // first and then log or end the attempt instead.
        uiCallbacks = callbacks;
    }

    public void clearUiCallbacks()
    {
        uiCallbacks = null;
    }

    /**
     * Initiate Always On VPN connection.
     */
    public void connectAlwaysOn(String connectionName, boolean autoReconnect)
    {
        // The flag is set before connectProfile because its two permission checks skip their
        // prompts for Always-On; an MDM profile then replaces the value with its own isAlwaysOn.
        CtxLog.Info("CtxVpnManager", "Connecting Always-On VPN");
        synchronized (VpnManager.this)
        {
            alwaysOn = autoReconnect;
        }
        connectProfile(connectionName);
    }

    /**
     * Reconnects with the last used profile, or with the default profile if none was used.
     */
    public void reconnectUserVpn()
    {
        // An empty result means no successful lookup has been stored in VPN_METADATA yet, so the
        // store's default profile is used; connectProfile logs an error and stops if that name
        // also matches nothing.
        String connectionName = getLastUsedProfile();
        if (TextUtils.isEmpty(connectionName))
        {
            connectionName = ConnectionStore.getInstance().getDefaultProfileName();
        }
        connectProfile(connectionName);
    }

    /**
     * Private, so InstanceHolder.INSTANCE is the only instance.
     */
    private VpnManager()
    {
    }


    /**
     * Initiate user selected VPN connection.
     */
    public void connectProfile(String connectionName)
    {
        CtxLog.Trace("CtxVpnManager", "Connect to VPN");
        // Any connect supersedes a restart that markRestartPending or scheduleRestart queued: with
        // the flag cleared here, the delayed restartVpnIfNeeded finds nothing to do because its
        // compareAndSet from true fails.
        if (restartScheduled.compareAndSet(true, false))
        {
            CtxLog.Warning("CtxVpnManager", "Cancelled a pending restart");
        }

        // Each prompt check returns true only after starting its activity with this connection
        // name as an extra; this call then ends before taking the auth flag, so a later
        // connectProfile is not rejected as a duplicate.
        if (requestQueryAllPackagesConsent(connectionName))
        {
            return;
        }
        else if (requestNotificationPermission(connectionName))
        {
            return;
        }

        // One attempt at a time: the flag is released by clearAuthInProgress on the failure
        // returns below, in handleConnectError, when UI or VPN permission is missing, and in
        // onConnected once the tunnel is up.
        if (!tryBeginAuth())
        {
            String safeLogMessage = "Another VPN auth session already in progress, duplicate connect, ignoring it. IsAlwaysOn: " + isAlwaysOn();
            FirebaseCrashlytics.getInstance().log(safeLogMessage);
            CtxLog.Error("CtxVpnManager", safeLogMessage);
            return;
        }

        CtxLog.Info("CtxVpnManager", "Connecting profile: " + connectionName);
        FirebaseCrashlytics.getInstance().log("Connecting Always-On VPN: " + alwaysOn);

        // Per-attempt reset: the user agent loses any managed-VPN extras from an earlier MDM
        // profile and clientId is captured again; the MDM branch reads it once more after adding
        // its own extras.
        isMdmProfile = false;
        UserAgent.reset();
        clientId = UserAgent.getUserAgent();
        resetStatistics();
        // Stops the earlier attempt's Athena poll timer, whose ticks would otherwise keep starting
        // cloud logins against the new connection.
        if (authCallbacks != null)
        {
            stopAthenaPolling();
        }
        // The old task is cancelled and the shared HTTP client dropped before the
        // server-certificate prompt listener and the client-certificate chooser are installed, so
        // both belong to this attempt.
        cancelAuthTask();
        HttpClientHolder.getInstance().clearInstance();
        PinningTrustManager.getInstance().setPromptListener(createCertChooserCallback());
        HttpClientHolder.getInstance().setAuthType(createConnectionListener());
        // Cleared first so a failed lookup leaves no settings from the previous attempt behind.
        connection = null;
        profile = ConnectionStore.getInstance().findProfile(connectionName);
        if (profile == null)
        {
            CtxLog.Error("CtxVpnManager", "Can't find MDM or user profile with name: " + connectionName);
            clearAuthInProgress();
            return;
        }
        // Saved only after the lookup succeeded; reconnectUserVpn, also used by onReset,
        // reconnects by this name later.
        preferences.edit().putString("LAST_USED_PROFILE", connectionName).apply();
        perAppVpn = false;
        String certAlias = "";
        Object keyAccessSource;

        // User profile: server, username and certificate alias come from fixed preference keys,
        // and the preferences object itself becomes the key-access source passed on.
        if (profile instanceof SharedPreferences)
        {
            SharedPreferences sp = (SharedPreferences) profile;
            keyAccessSource = sp;
            String fqdn = sp.getString("spServer", "");
            CtxLog.Trace("CtxVpnManager", "connecting to gateway fqdn : " + fqdn);
            connection = createUserConnection(sp, fqdn);
            certAlias = sp.getString("spCertAlias", "");

        }
        else if (profile instanceof VpnProfile)
        {
            // MDM profile: user-agent extras are added before clientId is read again, so the
            // connection carries the managed user agent; alwaysOn is replaced by the profile's
            // value after the permission checks already used the earlier one.
            isMdmProfile = true;
            CtxLog.Debug("CtxVpnManager", "Default MDM profile: " + ConnectionStore.getInstance().getDefaultProfileName());
            VpnProfile mdmProfile = (VpnProfile) profile;
            keyAccessSource = mdmProfile;
            String fqdn = mdmProfile.getServerAddress();
            CtxLog.Trace("CtxVpnManager", "connecting to gateway fqdn : " + fqdn);
            connection = createMdmConnection(mdmProfile, fqdn);
            UserAgent.enableManagedVpn();
            String deviceIdSuffix = mdmProfile.getUserAgent();
            if (!TextUtils.isEmpty(deviceIdSuffix))
            {
                UserAgent.setExtraInfo(deviceIdSuffix);
            }
            // perAppVpn was reset to false above, so only a per-app MDM profile turns it on;
            // perAppAllow otherwise keeps an older value but is read only while perAppVpn is true.
            if (mdmProfile.isPerApp())
            {
                perAppVpn = true;
                perAppAllow = mdmProfile.isPerAppAllowType();
            }
            alwaysOn = mdmProfile.isAlwaysOn();
            clientId = UserAgent.getUserAgent();
            certAlias = mdmProfile.getCertAlias();
        }
        else
        {
            // Neither profile type: the attempt ends and the auth flag is released.
            CtxLog.Error("CtxVpnManager", "Unknown profile object " + profile);
            clearAuthInProgress();
            return;
        }

        // Host and port of the server address become the feature-flag customer domain, set before
        // any login step runs.
        CtxLog.Trace("CtxVpnManager", "Setting customer domain for feature flags: " + connection.getServerAddress());
        FeatureFlags.Companion.getInstance().setCustomerDomain(VpnUtils.getHostAndPort(connection.getServerAddress()));
        // Must follow the profile branch because it reads isMdmProfile, perAppVpn and perAppAllow.
        buildAuditProperties();
        authCallbacks = new AuthFlowCallbacks(context, VpnManager.this);
        // The attempt continues asynchronously: either the login task starts at once or a
        // key-access check runs first.
        validateCertAlias(certAlias, keyAccessSource);
    }

    public boolean isAlwaysOn()
    {
        return alwaysOn;
    }

    /**
     * With no alias there is nothing to check, so the login task starts at once with option
     * "Disabled" for MDM and "Automatic" for user profiles; otherwise KeyAccessCheckTask runs in
     * the background and onCertAliasValidated continues on the main thread.
     */
    private void validateCertAlias(String certAlias, Object keyAccessSource)
    {
        if (TextUtils.isEmpty(certAlias))
        {
            startStatusTask(8, R.string.connectionPDMessage, certAlias, isMdmProfile ? "Disabled" : "Automatic");
        }
        else
        {
            checkKeyAccess(context, certAlias, VpnManager.this::onCertAliasValidated, keyAccessSource);
        }
    }

    /**
     * Turns the key-access result into the alias and option for the login task. Example: a user
     * profile whose alias "vpn" is no longer accessible gets its stored alias cleared and its
     * option set to "Automatic", so the next attempt skips the check; an MDM profile keeps its
     * alias either way, with option "mdm" only when the key was accessible.
     */
    private void onCertAliasValidated(boolean valid, Object keyAccessSource)
    {
        String certAlias = "";
        String certOption = "Automatic";
        if (keyAccessSource instanceof SharedPreferences)
        {
            SharedPreferences sp = (SharedPreferences) keyAccessSource;
            CtxLog.Trace("CtxVpnManager", "Alias validity result " + valid);
            if (!valid)
            {
                saveCertOption(sp, "Automatic");
            }
            else
            {
                certAlias = sp.getString("spCertAlias", "");
                certOption = sp.getString("spCertOption", "Automatic");
            }
        }
        else if (keyAccessSource instanceof VpnProfile)
        {
            CtxLog.Trace("CtxVpnManager", "MDM Alias validity result " + valid);
            certAlias = ((VpnProfile) keyAccessSource).getCertAlias();
            if (valid)
            {
                certOption = "mdm";
            }
            else
            {
                CtxLog.WarningFormat("CtxVpnManager", "Certificate alias [%1$s] in VPN profile is not valid. Either it is incorrectly specified or the certificate is not yet installed.", certAlias);
            }
        }
        startStatusTask(8, R.string.connectionPDMessage, certAlias, certOption);
    }

    private void checkKeyAccess(Context context, String certAlias, KeyAccessCallback callback, Object keyAccessSource)
    {
        // AsyncTask.execute runs tasks one after another on a shared background thread and
        // delivers onPostExecute on the main thread.
        new KeyAccessCheckTask(context, certAlias, callback, keyAccessSource).execute();
    }


    /**
     * Replaces authTask with a new GatewayLoginTask bound to the current authCallbacks and
     * connection; nextStatus becomes the task's single execute argument, and callers pass 8, 9 or
     * 2.
     */
    private void startStatusTask(int nextStatus, int progressMessage, String certAlias, String certOption)
    {
        authTask = new GatewayLoginTask(authCallbacks, connection, context.getString(progressMessage), certAlias, certOption);
        authTask.execute(new Integer[]{nextStatus});
    }

    private void cancelAuthTask()
    {
        // The task is interrupted as well as cancelled, and dropping the reference lets
        // showAuthenticationActivity see the cancellation.
        if (authTask != null)
        {
            authTask.cancel(true);
            authTask = null;
        }
        // Also clears athenaFetchInProgress, so a later poll tick is not blocked by a fetch whose
        // task was cancelled.
        athenaFetchInProgress = false;
    }


    /**
     * Also moves state to CONNECTING, so isConnected and isConnecting report true for the whole
     * login; username and realm are copied only when non-empty, while proxy user, device-id type
     * and the Athena auth domain are always set.
     */
    private ConnectionSettings createMdmConnection(VpnProfile profileInfo, String fqdn)
    {
        ConnectionSettings connObj = new ConnectionSettings(fqdn);
        state = VpnController.State.CONNECTING;
        String userName = profileInfo.getUsername();
        if (!TextUtils.isEmpty(userName))
        {
            connObj.setUserName(userName);
        }
        String realm = profileInfo.getRealm();
        if (!TextUtils.isEmpty(realm))
        {
            connObj.setRealm(realm);
        }
        connObj.setProxyUser(profileInfo.getProfileOwnerDeviceId());
        connObj.setDeviceIdType(profileInfo.getDeviceIdType());
        connObj.setAuthDomain(AthenaHelper.getInstance().getAuthDomain());
        return connObj;
    }

    /**
     * Sets state to CONNECTING like createMdmConnection; only a non-empty stored username is
     * copied.
     */
    private ConnectionSettings createUserConnection(SharedPreferences sp, String fqdn)
    {
        ConnectionSettings connObj = new ConnectionSettings(fqdn);
        state = VpnController.State.CONNECTING;

        String userName = sp.getString("spUsername", "");
        if (!TextUtils.isEmpty(userName))
        {
            connObj.setUserName(userName);
        }
        return connObj;
    }

    /**
     * Returns true only when it has launched the notice activity, which ends connectProfile. The
     * checks run in order: below API 33 there is no runtime permission, Always-On assumes the
     * admin granted it, an existing grant passes, and a refusal recorded through
     * setNotificationsAllowed(false) only warns and lets the connection go on without
     * notifications.
     */
    boolean requestNotificationPermission(String connectionName)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            CtxLog.Info("CtxVpnManager", "POST_NOTIFICATIONS permission is not required on API level < 33");
            return false;
        }
        else if (alwaysOn)
        {
            CtxLog.Info("CtxVpnManager", "Assuming POST_NOTIFICATIONS permission is granted for AlwaysOn VPN profile by the admin");
            return false;
        }
        else
        {
            CtxLog.Info("CtxVpnManager", "Checking if POST_NOTIFICATIONS permission is already granted...");
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            {
                CtxLog.Info("CtxVpnManager", "POST_NOTIFICATIONS permission already granted");
                return false;
            }
            else if (!showNotifications)
            {
                CtxLog.Info("CtxVpnManager", "We are not allowed to ask for POST_NOTIFICATION permission, continuing with VPN connection without it, user will not see VPN notifications...");
                if (uiCallbacks != null)
                {
                    uiCallbacks.showMessage(R.string.vpn_notifications_will_not_show);
                }
                return false;
            }
            else
            {
                CtxLog.Info("CtxVpnManager", "We need to request POST_NOTIFICATIONS permission, starting request activity...");
                // NEW_TASK is needed because context is the application context; NO_HISTORY keeps
                // the notice out of the back stack once it is left.
                Intent reqIntent = new Intent(context, AllowNotificationsNoticeActivity.class);
                reqIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                reqIntent.putExtra("ConnectionName", connectionName);
                context.startActivity(reqIntent);
                return true;
            }
        }
    }

    /**
     * Same contract as requestNotificationPermission and runs before it; no consent is asked below
     * API 30, for Always-On, when the store has no per-app profiles, or when the stored flag shows
     * earlier acceptance.
     */
    private boolean requestQueryAllPackagesConsent(String connectionName)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
        {
            CtxLog.Info("CtxVpnManager", "QUERY_ALL_PACKAGES permission is not required on API level < 30");
            return false;
        }
        else if (alwaysOn)
        {
            CtxLog.Info("CtxVpnManager", "Assuming QUERY_ALL_PACKAGES consent is granted for AlwaysOn VPN profile");
            return false;
        }
        else
        {
            if (!ConnectionStore.getInstance().hasPerAppProfiles())
            {
                CtxLog.Info("CtxVpnManager", "No per-app VPN profiles configured, no need to ask for QUERY_ALL_PACKAGES consent");
                return false;
            }
            CtxLog.Info("CtxVpnManager", "Checking if QUERY_ALL_PACKAGES consent already accepted...");
            // Reads the same VPN_METADATA file as the preferences field; this class only reads the
            // consent flag.
            SharedPreferences metadata = context.getSharedPreferences("VPN_METADATA", Context.MODE_PRIVATE);
            if (metadata.getBoolean("query_all_packages_consent_accepted", false))
            {
                CtxLog.Info("CtxVpnManager", "QUERY_ALL_PACKAGES consent already accepted");
                return false;
            }

            CtxLog.Info("CtxVpnManager", "Starting QUERY_ALL_PACKAGES consent activity...");
            Intent reqIntent = new Intent(context, QueryAllPackagesConsentActivity.class);
            reqIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            reqIntent.putExtra("ConnectionName", connectionName);
            context.startActivity(reqIntent);
            return true;
        }
    }

    /**
     * A fresh VpnCallbacks per call; init is the only caller.
     */
    private TunnelListener createVpnListener()
    {
        return new VpnCallbacks();
    }

    /**
     * Receives tunnel events from VpnController, updates the manager's state and notification, and
     * forwards to vpnListener; for Always-On sessions most failures mark a restart instead of
     * being forwarded.
     */
    private class VpnCallbacks implements TunnelListener
    {
        /**
         * Set by onRevokedChanged when disconnectState is true and consumed by onDisconnected,
         * which then sends a logout instead of trying a restart.
         */
        private volatile boolean restartAfterShutdown = false;

        @Override
        public void onConnected(boolean alwaysOn)
        {
            CtxLog.Trace("CtxVpnManager", "VPN Established, reconnectOnNetworkUp: " + reconnectOnNetworkUp);
            // A working tunnel clears every reconnect and restart flag, so later network events
            // don't start another restart.
            state = VpnController.State.CONNECTED;
            reconnectPending = false;
            reconnectOnNetworkUp = false;
            restartInProgress = false;
            reasserting = false;

            // The reconnect flags were just cleared, so hasPendingReconnect is false here and the
            // notification shows the connected text.
            showConnectedStatus();
            // Passing false as the disconnect flag lets an MDM profile keep its own Always-On
            // value when the reported value is false.
            updateAlwaysOnState(alwaysOn, false);
            // Both monitors live only while connected; their register methods return early when
            // already registered, and onRevokedChanged or disconnectVpn remove them.
            registerNetworkMonitor();
            registerPowerReceiver();

            resetRestartBackoff();
            registerPerAppListener();

            vpnListener.onConnected(alwaysOn);
            // Any timer from an earlier session is cancelled first, so only one timer writes to
            // TrafficStats.
            if (connectionTimer != null)
            {
                connectionTimer.cancel();
            }
            // Reports the connected duration in seconds every second
            connectionTimer = new CountDownTimer(TimeUnit.DAYS.toMillis(365), 1000)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {
                    // Elapsed seconds since the timer started: after 90 ticks about 90000 ms are
                    // gone, so (31536000000 − (31536000000 − 90000)) / 1000 = 90.
                    long duration = (TimeUnit.DAYS.toMillis(365) - millisUntilFinished) / 1000;
                    TrafficStats.setThreshold(duration);
                }

                @Override
                public void onFinish()
                {
                    CtxLog.Trace("CtxVpnManager", "vpn connection timer expired");
                }
            };
            connectionTimer.start();
            // The auth flag is released only now, so a second connectProfile is rejected during
            // the whole login and tunnel setup.
            clearAuthInProgress();
        }

        /**
         * For Always-On only the tunnel stops: restartScheduled is set so a later
         * restartVpnIfNeeded, from onDisconnected or onDeviceIdleExit, acts on it, and the
         * notification keeps the connecting text. Other sessions stop the service and tell the
         * listener.
         */
        @Override
        public void onDisconnecting()
        {
            CtxLog.Error("CtxVpnManager", "VPN session timed out");
            cancelPerAppListener();
            reconnectOnNetworkUp = false;
            if (isAlwaysOn())
            {
                markRestartPending();
                VpnController.getInstance().stopTunnel();
                updateVpnNotification(R.string.statusConnecting);
            }
            else
            {
                VpnController.getInstance().stopVpnService();
                state = VpnController.State.DISCONNECTED;
                vpnListener.onDisconnecting();
            }
        }

        @Override
        public void onShutdown()
        {
            if (FeatureFlags.Companion.getInstance().isGwConnectivityLostHandlingDisabled())
            {
                CtxLog.Info("CtxVpnManager", "Ignoring gw connectivity lost message because feature is disabled");
                return;
            }

            FirebaseCrashlytics.getInstance().log("GW connectivity lost");
            CtxLog.Info("CtxVpnManager", "Gateway connectivity lost message from service.");
            CtxLog.Debug("CtxVpnManager", "reconnectPending: " + reconnectPending + ", reconnectOnNetworkUP: " + reconnectOnNetworkUp);
            // After the session has ended the event no longer matters, so it is dropped before
            // vpnListener hears of it.
            if (!isConnected())
            {
                CtxLog.Info("CtxVpnManager", "VPN already disconnected, ignoring gateway connectivity lost event");
                return;
            }
            vpnListener.onShutdown();
            // With a working network and no pending reconnect the gateway itself is unreachable,
            // so notification 204 is posted and requestDisconnect(true) either restarts the
            // tunnel, if the store allows reconnects, or logs off. Otherwise handleNetworkChange
            // and onNetworkStateChanged drive recovery when the network returns.
            if (isNetworkConnected() && !hasPendingReconnect())
            {
                // Network is connected, yet gateway connectivity is down.
                VpnUtils.showErrorNotification(204, "com.pelvaro.citrixvpn.GatewayConnectivityLost", context.getString(R.string.vpn_connectivity_lost_message));
                requestDisconnect(true);
            }
            else
            {
                CtxLog.Info("CtxVpnManager", "Might be due to network loss, we will wait for network connectivity restoration");
            }
        }

        /**
         * Marks the session disconnected and frees the auth flag; Always-On marks a restart, other
         * sessions pass the code to vpnListener.
         */
        @Override
        public void onError(int error)
        {
            CtxLog.Error("CtxVpnManager", " VPNError, error code = " + error);
            state = VpnController.State.DISCONNECTED;
            cancelPerAppListener();
            reconnectOnNetworkUp = false;
            clearAuthInProgress();

            if (isAlwaysOn())
            {
                markRestartPending();
            }
            else
            {
                vpnListener.onError(error);
            }
        }

        /**
         * Logged as an invalid-cookie error and handled like onError apart from the callback that
         * is forwarded.
         */
        @Override
        public void onConnecting()
        {
            CtxLog.Error("CtxVpnManager", "VPN InvalidCookie - Error");
            state = VpnController.State.DISCONNECTED;
            cancelPerAppListener();
            reconnectOnNetworkUp = false;
            clearAuthInProgress();
            if (isAlwaysOn())
            {
                markRestartPending();
            }
            else
            {
                vpnListener.onConnecting();
            }
        }

        /**
         * Unlike onError, the restart is driven here: RestartVpnTask waits 5 s, then ReconnectTask
         * runs 2 s later and calls connectVpnService if the network is up.
         */
        @Override
        public void onRestart()
        {
            state = VpnController.State.DISCONNECTED;
            cancelPerAppListener();
            vpnListener.onRestart();
            // ReconnectTask reconnects only while a reconnect is pending.
            reconnectPending = true;
            scheduleRestartThread();
        }

        /**
         * sessionShutdown records that the previous service is gone, and connectVpnService sets it
         * back to false. A logout queued by onRevokedChanged wins over a restart;
         * restartVpnIfNeeded acts only if a restart was flagged.
         */
        @Override
        public void onDisconnected()
        {
            CtxLog.Debug("CtxVpnManager", "Previous session fully shutdown");
            sessionShutdown.set(true);
            if (restartAfterShutdown)
            {
                restartAfterShutdown = false;
                sendLogoutRequest();
            }
            else
            {
                restartVpnIfNeeded();
            }
            vpnListener.onDisconnected();
        }

        /**
         * For Always-On the session is refreshed rather than rebuilt: after a fresh login with the
         * last used profile, refreshOnly makes connectVpnService send the new cookie to the
         * running service.
         */
        @Override
        public void onReset()
        {
            CtxLog.Info("CtxVpnManager", "Tunnel stopped");
            vpnListener.onReset();
            if (isAlwaysOn())
            {
                refreshOnly = true;
                reconnectUserVpn();
            }
        }

        /**
         * Applies the same Always-On rule as onConnected, then forwards the new value.
         */
        @Override
        public void onAlwaysOnChanged(boolean alwaysOn)
        {
            updateAlwaysOnState(alwaysOn, false);
            vpnListener.onAlwaysOnChanged(alwaysOn);
        }

        /**
         * Chooses the new alwaysOn value. Example: an MDM profile with isAlwaysOn true that
         * reports (false, false) keeps true from the profile; a report of (true, false), any
         * report with disconnectState true, and any report for a user profile take connectedState
         * directly.
         */
        private synchronized void updateAlwaysOnState(boolean connectedState, boolean disconnectState)
        {
            if (isMdmProfile && !disconnectState && !connectedState)
            {
                alwaysOn = profile instanceof VpnProfile && ((VpnProfile) profile).isAlwaysOn();
                CtxLog.Debug("CtxVpnManager", "MDM connection, AlwaysOn: " + alwaysOn);
                return;
            }
            CtxLog.Debug("CtxVpnManager", "Updating Always ON VPN state, isAlwaysOn: " + connectedState);
            alwaysOn = connectedState;
        }

        /**
         * Revocation tears down what onConnected set up: per-app listener, network monitor, power
         * receiver and session timer.
         */
        @Override
        public void onRevokedChanged(boolean connectedState, boolean disconnectState)
        {
            CtxLog.Trace("CtxVpnManager", "VPN Disconnected");
            updateAlwaysOnState(connectedState, disconnectState);
            state = VpnController.State.DISCONNECTED;
            cancelPerAppListener();
            stopNetworkMonitor();
            unregisterPowerReceiver();

            if (connectionTimer != null)
            {
                connectionTimer.cancel();
                connectionTimer = null;
            }

            // A true disconnectState queues a logout for onDisconnected; the listener hears of the
            // revocation only for sessions that are not Always-On after the update above.
            if (disconnectState)
            {
                restartAfterShutdown = true;
            }
            if (!isAlwaysOn())
            {
                vpnListener.onRevokedChanged(connectedState, disconnectState);
            }
        }

        /**
         * Runs on each successful connect, so a later failure starts the backoff at 5000 ms again.
         */
        private void resetRestartBackoff()
        {
            restartDelayMs = BASE_RESTART_DELAY_MS;
            restartCount = 0;
        }

        /**
         * Registers restartForNewApp for newly added packages with the profile's included app
         * names and clears a leftover 202 notice; the VpnProfile cast relies on perAppVpn, which
         * only the MDM branch of connectProfile sets.
         */
        private void registerPerAppListener()
        {
            if (perAppVpn)
            {
                String includedApps = ((VpnProfile) profile).getPerAppAppNames();
                PackageAddedMonitor.getInstance().register(this::restartForNewApp, includedApps);
                VpnUtils.cancelNotification(202);
            }
        }

        /**
         * Mirrors registerPerAppListener and runs on the failure and disconnect events.
         */
        private void cancelPerAppListener()
        {
            if (perAppVpn)
            {
                PackageAddedMonitor.getInstance().unregister();
                VpnUtils.cancelNotification(202);
            }
        }

        /**
         * Clears notice 104 and the 204 gateway-lost notice from onShutdown before posting the
         * status.
         */
        private void showConnectedStatus()
        {
            VpnUtils.cancelNotification(104);
            VpnUtils.cancelNotification(204);
            int statusText = hasPendingReconnect() ? R.string.statusConnecting : R.string.StatusConnected;
            updateVpnNotification(statusText);
        }


        /**
         * Acts only while connected with per-app VPN: the package name becomes its label when
         * found (the TIRAMISU branch uses the ApplicationInfoFlags overload), a 202 notice is
         * shown and the tunnel reconnects; reasserting keeps reconnectMux idle until onConnected
         * clears it.
         */
        private void restartForNewApp(String applicationName)
        {
            if (isConnected())
            {
                if (perAppVpn)
                {
                    CtxLog.Info("CtxVpnManager", "Restarting VPN, new app installed: " + applicationName);
                    try
                    {
                        PackageManager pm = context.getPackageManager();
                        ApplicationInfo appInfo;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                        {
                            appInfo = pm.getApplicationInfo(applicationName, 0);
                        }
                        else
                        {
                            appInfo = pm.getApplicationInfo(applicationName, PackageManager.ApplicationInfoFlags.of(0));
                        }
                        applicationName = String.valueOf(pm.getApplicationLabel(appInfo));
                    }
                    catch (PackageManager.NameNotFoundException ignored)
                    {
                    }
                    VpnUtils.showErrorNotification(202, "com.pelvaro.citrixvpn.NewPerAppVpnAppAdded", context.getString(R.string.per_app_vpn_app_added, applicationName));
                    reasserting = true;
                    VpnController.getInstance().reconnectTunnel();
                }
            }
        }
    }

    /**
     * Chooses the message, button text and click actions for the NAC error codes and records the
     * matching failure_reason. Example: -6 with a registration URL as detail gives the enroll
     * message and button, with the positive action opening the URL; with an empty detail every
     * code gets the NAC error message and reason "NAC failed".
     */
    private class ErrorDialogConfig
    {
        private String message = context.getString(R.string.vpnErrorMessage);
        private final int errorCode;
        private final String detail;
        private int buttonTextResId;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        /**
         * The button and listeners passed in are defaults that configure may replace; detail holds
         * the registration URL that handleConnectError received as customErrorMessage.
         */
        ErrorDialogConfig(int error, String customError, int button, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative)
        {
            errorCode = error;
            detail = customError;
            buttonTextResId = button;
            positiveListener = positive;
            negativeListener = negative;
            configure();
        }

        private void configure()
        {
            message = context.getString(R.string.vpnErrorMessage);
            if (!TextUtils.isEmpty(detail))
            {
                // Only -6, -7 and -5 have branches, matching isNacError, and handleConnectError
                // builds this class only for those codes.
                switch (errorCode)
                {
                    case -6:
                    {
                        message = connection.getEnrollMessage();

                        buttonTextResId = R.string.enroll;
                        positiveListener = this::onEnrollClicked;
                        negativeListener = this::onEnrollCancelled;
                        failureDetails.put("failure_reason", "Device not enrolled");
                        break;
                    }
                    case -7:
                    {
                        message = connection.getNacNonCompliantMessage();
                        positiveListener = this::onOpenUrlClicked;
                        failureDetails.put("failure_reason", "NAC non compliant");
                        break;
                    }
                    case -5:
                    {
                        message = connection.getNacErrorMessage();
                        failureDetails.put("failure_reason", "NAC failed");
                        break;
                    }
                }
            }
            else
            {
                message = connection.getNacErrorMessage();
                failureDetails.put("failure_reason", "NAC failed");
            }
        }

        String getMessage()
        {
            return message;
        }

        int getButtonTextResId()
        {
            return buttonTextResId;
        }

        DialogInterface.OnClickListener getPositiveListener()
        {
            return positiveListener;
        }

        DialogInterface.OnClickListener getNegativeListener()
        {
            return negativeListener;
        }

        /**
         * detail is the gateway's registration URL, so the enroll and non-compliant dialogs open
         * the same address.
         */
        private void onEnrollClicked(DialogInterface dialog, int which)
        {
            openUrl(detail);
        }

        private void onEnrollCancelled(DialogInterface dialog, int which)
        {
            CtxLog.Debug("CtxVpnManager", "Cancelled Enrollment Prompt");
        }

        private void onOpenUrlClicked(DialogInterface dialog, int which)
        {
            openUrl(detail);
        }

        /**
         * NEW_TASK is needed when starting from the application context; a malformed URL or
         * missing browser raises ActivityNotFoundException, which is only logged.
         */
        private void openUrl(String url)
        {
            CtxLog.Debug("CtxVpnManager", "Launching enrollment URL");
            Intent browserLaunchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                context.startActivity(browserLaunchIntent);
            }
            catch (ActivityNotFoundException e)
            {
                CtxLog.Warning("CtxVpnManager", "No activity found to start enrollment URL: " + url + ". Check format of Enrollment URL?");
            }
        }
    }

    /**
     * Receives the authentication screen's result. For request code 1111 a null Intent is taken as
     * a cancelled login, so classic login is cancelled and the auth flag freed; otherwise the
     * credentials go to classicClient, with the second password read only when askUserCredentials
     * set status 2. Codes 1112 and 1113 cancel classic login.
     */
    public void onAuthInfoResult(int requestCode, Intent data)
    {
        CtxLog.Debug("CtxVpnManager", "Got auth info: " + data);
        if (requestCode == 1111)
        {
            if (data == null)
            {
                CtxLog.Info("CtxVpnManager", "Authentication information not available. Most likely user cancelled login.");
                classicClient.cancelAuth();
                clearAuthInProgress();
                return;
            }

            String username = data.getStringExtra("username");
            String password = data.getStringExtra("password");
            String password2 = null;

            if (connection.getStatus() == 2)
            {
                password2 = data.getStringExtra("password1");
            }
            if (uiCallbacks != null)
            {
                uiCallbacks.showProgress(context.getString(R.string.loginPDMessage));
            }
            classicClient.setCredentials(username, password, password2);
        }
        else if (requestCode == 1112 || requestCode == 1113)
        {
            classicClient.cancelAuth();
        }
    }

    /**
     * Uses isConnected, so a session that is still authenticating is stopped too.
     */
    public void stopVpnIfConnected()
    {
        if (isConnected())
        {
            disconnect();
        }
    }

    public Object getCurrentProfile()
    {
        return profile;
    }

    /**
     * Bridges the synchronous chooseAlias, installed on HttpClientHolder by connectProfile, to the
     * asynchronous UI picker: the picker is started on the executor, its callback stores the alias
     * and sets done, and the calling thread waits on lock until then.
     */
    private class ClientCertChooser implements CertSelection.AuthType
    {
        private final Object lock = new Object();

        @Override
        public String chooseAlias(final String[] keyTypes, final Principal[] issuers, String profile, final int keyStore, final String preferName)
        {
            // The one-element array lets the lambdas hand back the answer; done stays false until
            // an alias, a rejection or a missing UI has been recorded.
            final String[] result = {null};
            final AtomicBoolean done = new AtomicBoolean(false);
            if (VpnManager.this.uiCallbacks == null)
            {
                CtxLog.Info("CtxVpnManager", "No UI callback attached, can't prompt user to select client cert");
                return null;
            }
            else
            {
                CtxLog.Info("CtxVpnManager", "Waiting for user to select client cert...");
                // The lock is held while the work is handed to the executor, and wait releases it
                // so the notifying thread can enter; the loop on done also absorbs spurious
                // wakeups.
                synchronized (lock)
                {
                    VpnManager.this.executor.execute(() -> showAliasChooser(keyTypes, issuers, profile, keyStore, preferName, result, done));
                    try
                    {
                        while (!done.get())
                        {
                            lock.wait();
                        }
                    }
                    catch (InterruptedException ie)
                    {
                        // An interrupt ends the wait early, so null is returned and the interrupt
                        // status is restored for the caller.
                        CtxLog.WarningWithThrowable("CtxVpnManager", "Wait for client cert selection interrupted.", ie);
                        Thread.currentThread().interrupt();
                    }
                    catch (Exception e)
                    {
                        CtxLog.ErrorWithThrowable("CtxVpnManager", "Wait for user to select client cert failed", e);
                    }
                }

                return result[0];
            }
        }

        private void showAliasChooser(String[] keyTypes, Principal[] issuers, String profile, int keyStore, String preferName, String[] result, AtomicBoolean done)
        {
            // Read once into a local so a concurrent clearUiCallbacks can't null it between check
            // and call; without a UI the waiting caller is released with a null result.
            VpnUiCallbacks callbacks = VpnManager.this.uiCallbacks;
            if (callbacks == null)
            {
                CtxLog.Info("CtxVpnManager", "No UI callback attached, can't prompt user to select client cert");
                done.set(true);
                synchronized (lock)
                {
                    lock.notifyAll();
                }
                return;
            }
            callbacks.chooseClientCert(keyTypes, issuers, profile, keyStore, preferName, alias ->
                    handleSelectedAlias(preferName, result, done, alias));
        }

        /**
         * Accepts the picked alias only when no alias is required or it equals preferName.
         * Example: preferName "vpn-user" and a pick of "other" returns null with reason "Invalid
         * client certificate"; a null pick records "User cancelled".
         */
        private void handleSelectedAlias(String preferName, String[] result, AtomicBoolean done, String alias)
        {
            CtxLog.Detail("CtxVpnManager", "alias : " + alias);
            if (alias == null)
            {
                CtxLog.Error("CtxVpnManager", "User denied client certificate selection");
                failureDetails.put("failure_reason", "User cancelled");
            }
            else if (alias.equals(preferName) || TextUtils.isEmpty(preferName))
            {
                result[0] = alias;
            }
            else
            {
                CtxLog.Error("CtxVpnManager", "Ignoring selected certificate alias [" + alias + "] because it does not match with required alias [" + preferName + "]");
                failureDetails.put("failure_reason", "Invalid client certificate");
            }

            done.set(true);
            synchronized (lock)
            {
                lock.notifyAll();
            }
        }
    }

    private void setNotificationChannelForSdk31()
    {
        statusNotification.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
    }

    public String getStatusText()
    {
        // CONNECTING is shown as the reconnecting text; DISCONNECTING and DISCONNECTED both fall
        // to the disconnected text.
        switch (state)
        {
            case CONNECTED:
                return context.getString(R.string.StatusConnected);

            case CONNECTING:
                return context.getString(R.string.StatusReconnecting);

            default:
                return context.getString(R.string.StatusDisconnected);
        }
    }

    public String getConnectionName()
    {
        // Returns the gateway server address of the current settings, or "" before the first
        // connect or after a failed lookup.
        return connection != null ? connection.getServerAddress() : "";
    }

    /**
     * Set/Clear flag to allow VPN notifications or not
     *
     * @param allowed allow status
     */
    public void setNotificationsAllowed(boolean allowed, boolean isNewNotificationPermissionAccepted)
    {
        // A false value stops requestNotificationPermission from launching the prompt again; the
        // warning is skipped when the new permission was just accepted.
        showNotifications = allowed;

        if (!isNewNotificationPermissionAccepted && uiCallbacks != null)
        {
            uiCallbacks.showMessage(R.string.vpn_notifications_will_not_show);
        }
    }

    public boolean isPerAppVpn()
    {
        return perAppVpn;
    }


    /**
     * Current VPN connection state.
     */
    VpnController.State state = VpnController.State.DISCONNECTED;


    /**
     * Status notification builder.
     */
    private NotificationCompat.Builder statusNotification;

    /**
     * Kept from init for the idle and battery-optimisation checks; a null manager counts as not
     * idle and not exempt.
     */
    private PowerManager powerManager;
    private UsageStatsManager usageStatsManager;
    private BroadcastReceiver powerReceiver;
    private volatile boolean powerReceiverRegistered = false;
    /**
     * Non-null only between registerNetworkMonitor and stopNetworkMonitor; isNetworkConnected and
     * refreshNetworkState expect it to be registered.
     */
    private NetworkChangeNotifierAutoDetect networkDetector;
    /**
     * Snapshot that hasNetworkChanged compares against and isMuxConnected reads;
     * refreshNetworkState replaces it.
     */
    private NetworkChangeNotifierAutoDetect.NetworkState lastNetworkState;
    /**
     * Elapsed-time timer of the current session; cancelled and nulled on revocation or disconnect.
     */
    private CountDownTimer connectionTimer;

    /**
     * Changed through setNotificationsAllowed; while false the notification permission prompt is
     * not shown.
     */
    private boolean showNotifications = true;


    public boolean isConnecting()
    {
        // True for both CONNECTED and CONNECTING.
        return state == VpnController.State.CONNECTED || state == VpnController.State.CONNECTING;
    }

    /**
     * @return true unless the VPN is disconnected or disconnecting
     */
    public boolean isConnected()
    {
        // CONNECTING counts as connected, and the connection builders set it at the start of
        // login, so disconnect requests and onShutdown act during authentication as well.
        return state != VpnController.State.DISCONNECTING && state != VpnController.State.DISCONNECTED;
    }


    /**
     * Indicates whether a reconnect is pending after the VPN was lost.
     */
    boolean hasPendingReconnect()
    {
        // reconnectOnNetworkUp comes from network loss during a session and reconnectPending from
        // onRestart; onConnected clears both.
        return reconnectOnNetworkUp || reconnectPending;
    }

    private boolean isNetworkConnected()
    {
        // Asks the detector for the live state rather than the stored snapshot.
        return networkDetector.getCurrentNetworkState().isConnected();
    }

    private boolean isMuxConnected()
    {
        // Uses the snapshot from the last refreshNetworkState, not a fresh query.
        return lastNetworkState.isConnected();
    }

    /**
     * Compares type, subtype and network identifier with the snapshot but leaves the snapshot
     * alone; onNetworkStateChanged refreshes it afterwards. Without a detector it reports no
     * change.
     */
    private boolean hasNetworkChanged()
    {
        if (networkDetector == null)
        {
            return false;
        }
        NetworkChangeNotifierAutoDetect.NetworkState newNetworkState = networkDetector.getCurrentNetworkState();
        boolean changed = false;
        if (lastNetworkState.getConnectionType() != newNetworkState.getConnectionType() ||
                lastNetworkState.getConnectionSubtype() != newNetworkState.getConnectionSubtype() ||
                !lastNetworkState.getNetworkIdentifier().equals(newNetworkState.getNetworkIdentifier()))
        {
            changed = true;
        }
        CtxLog.Debug("CtxVpnManager", "Network changed: " + changed + ", new state: " + newNetworkState);
        return changed;
    }

    /**
     * Called on network loss: if another network is still up, the snapshot is refreshed and a MUX
     * reconnect tried at once; otherwise reconnectOnNetworkUp makes onNetworkStateChanged retry
     * when a network returns.
     */
    private void handleNetworkChange()
    {
        if (isConnected())
        {
            if (isNetworkConnected())
            {
                CtxLog.Info("CtxVpnManager", "Network is still connected, calling reconnect MUX");
                refreshNetworkState();
                reconnectMux();
            }
            else
            {
                refreshNetworkState();
                CtxLog.Warning("CtxVpnManager", "Network lost, enabling reconnect flag");
                reconnectOnNetworkUp = true;
            }
        }
    }

    private void reconnectMux()
    {
        // muxReconnectScheduled allows one queued runnable at a time and is cleared when it runs;
        // a zero delay still defers the work to a later turn of the main looper.
        if (isMuxConnected() && !muxReconnectScheduled)
        {
            if (reasserting)
            {
                CtxLog.Info("CtxVpnManager", "Not reconnecting MUX because we are already reasserting Always-On VPN");
            }
            else
            {
                muxReconnectScheduled = true;
                CtxLog.Info("CtxVpnManager", "Trying to reconnect MUX...");
                mainHandler.postDelayed(muxReconnectRunnable, TimeUnit.SECONDS.toMillis(0));
            }
        }
    }

    /**
     * Runs on the main looper and only asks VpnController for a status update.
     */
    private class MuxReconnectTask implements Runnable
    {
        @Override
        public void run()
        {
            muxReconnectScheduled = false;
            requestMuxReconnect();
        }

        private void requestMuxReconnect()
        {
            VpnController.getInstance().requestStatusUpdate();
        }
    }

    /**
     * One detector per session; the snapshot is taken before register so the first callbacks
     * compare against the network that was current at connect time.
     */
    private void registerNetworkMonitor()
    {
        if (networkDetector == null)
        {
            // Connects and type changes go through onNetworkStateChanged and disconnects through
            // handleNetworkChange; disconnect warnings, purges and subtype changes are only
            // logged.
            networkDetector = new NetworkChangeNotifierAutoDetect(new NetworkChangeNotifierAutoDetect.Observer()
            {
                @Override
                public void onNetworkConnect(long t, NetworkChangeNotifierAutoDetect.ConnectionType type)
                {
                    CtxLog.Info("CtxVpnManager", "Network connected, netid: " + t + ", Connection type changed: " + type);
                    onNetworkStateChanged();
                }

                @Override
                public void onNetworkDisconnect(long t)
                {
                    CtxLog.Info("CtxVpnManager", "Network disconnected, netid: " + t);
                    handleNetworkChange();
                }

                @Override
                public void onConnectionSoonToDisconnect(long netId)
                {
                    CtxLog.Debug("CtxVpnManager", "Connection soon to disconnect, netid: " + netId);
                }

                @Override
                public void purgeActiveNetworkList(long[] netIds)
                {
                    CtxLog.Info("CtxVpnManager", "Purge active network list: " + Arrays.toString(netIds));
                }

                @Override
                public void onConnectionTypeChanged(NetworkChangeNotifierAutoDetect.ConnectionType ct)
                {
                    CtxLog.Debug("CtxVpnManager", "Connection type changed: " + ct);
                    onNetworkStateChanged();
                }

                @Override
                public void onConnectionSubtypeChanged(NetworkChangeNotifierAutoDetect.ConnectionSubtype st)
                {
                    CtxLog.Debug("CtxVpnManager", "Connection subtype changed: " + st);
                }
            }, context.getApplicationContext());
            refreshNetworkState();
            networkDetector.register();
        }
    }

    /**
     * Example: losing Wi-Fi sets reconnectOnNetworkUp; when mobile data connects the type differs,
     * so the snapshot is refreshed, a MUX reconnect requested and the flag cleared. A reconnect
     * pending from onRestart takes precedence and schedules the restart thread instead.
     */
    private void onNetworkStateChanged()
    {
        boolean networkStateChange = hasNetworkChanged();
        if (networkStateChange || hasPendingReconnect())
        {
            refreshNetworkState();
            if (reconnectPending)
            {
                scheduleRestartThread();
            }
            else if (reconnectOnNetworkUp)
            {
                reconnectMux();
                reconnectOnNetworkUp = false;
            }
            else
            {
                CtxLog.Debug("CtxVpnManager", "Network state changed and nothing to do. reconnectOnNetworkUp: " + reconnectOnNetworkUp + ", reconnectPending: " + reconnectPending);
                if (networkStateChange)
                {
                    reconnectMux();
                }
            }
        }
    }

    private void refreshNetworkState()
    {
        // Needs a registered detector; callers run it only while monitoring.
        lastNetworkState = networkDetector.getCurrentNetworkState();
    }

    private void stopNetworkMonitor()
    {
        // Nulling the field makes the next registerNetworkMonitor build a fresh detector.
        if (networkDetector != null)
        {
            networkDetector.destroy();
            networkDetector = null;
        }
    }

    /**
     * Set when the network drops during a session; cleared by onConnected, by disconnects and
     * failure events, and after one MUX reconnect in onNetworkStateChanged.
     */
    private volatile boolean reconnectOnNetworkUp = false;
    /**
     * Guards reconnectMux so only one MuxReconnectTask is queued; the task clears it when it runs.
     */
    private volatile boolean muxReconnectScheduled = false;
    /**
     * Set by onRestart and cleared only by onConnected; while true, network events reschedule the
     * restart thread.
     */
    private volatile boolean reconnectPending = false;

    /**
     * Claimed by tryBeginAuth with compareAndSet and released through clearAuthInProgress.
     */
    final AtomicBoolean authInProgress = new AtomicBoolean();
    /**
     * Set by markRestartPending and scheduleRestart; restartVpnIfNeeded and connectProfile consume
     * it with compareAndSet(true, false), so only one of them acts on a given flag.
     */
    private final AtomicBoolean restartScheduled = new AtomicBoolean();

    /**
     * True after onDisconnected reports the old session gone, false again after connectVpnService.
     */
    private final AtomicBoolean sessionShutdown = new AtomicBoolean();
    /**
     * Set by onReset for Always-On; connectVpnService reads it once and resets it.
     */
    private volatile boolean refreshOnly = false;

    /**
     * Single runnable instances, so removeCallbacks can drop a queued run before it is posted
     * again.
     */
    private final ReconnectTask reconnectTask = new ReconnectTask();
    private final MuxReconnectTask muxReconnectRunnable = new MuxReconnectTask();

    private long restartDelayMs = BASE_RESTART_DELAY_MS;
    /**
     * Counts calls to scheduleRestart; its modulo check doubles the delay on every fifth
     * increment.
     */
    private short restartCount = 0;

    private boolean isDeviceIdle()
    {
        boolean idleMode = false;
        if (powerManager != null)
        {
            // Device idle mode and battery saver both count as idle; the non-short-circuit OR
            // evaluates both calls.
            idleMode = powerManager.isDeviceIdleMode() | powerManager.isPowerSaveMode();
        }
        CtxLog.Debug("CtxVpnManager", "isIdleMode or isPowerSaveMode: " + idleMode);
        // The standby bucket is only logged; getAppStandbyBucket exists from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            CtxLog.Debug("CtxVpnManager", "App standby bucket: " + usageStatsManager.getAppStandbyBucket());
        }
        return idleMode;
    }

    private boolean isIgnoringBatteryOptimizations()
    {
        // A missing PowerManager counts as not exempt.
        boolean whitelisted = powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        CtxLog.Info("CtxVpnManager", "Ignoring battery optimizations: " + whitelisted);
        return whitelisted;
    }

    /**
     * When connected a MUX reconnect is tried; when disconnected with Always-On,
     * restartVpnIfNeeded runs, which does nothing unless a restart was flagged.
     */
    void onDeviceIdleExit()
    {
        if (isConnected())
        {
            reconnectMux();
        }
        else if (isAlwaysOn())
        {
            CtxLog.Info("CtxVpnManager", "Requesting Always-On VPN restart on device coming out of idle...");
            restartVpnIfNeeded();
        }
    }

    /**
     * Listens for battery-saver and idle-mode changes while a session is up; the receiver is
     * created lazily and the boolean guard turns a second call into a no-op.
     */
    private void registerPowerReceiver()
    {
        if (powerReceiverRegistered)
        {
            return;
        }
        CtxLog.Debug("CtxVpnManager", "Registering power event receiver");
        IntentFilter powerEvents = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        powerEvents.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        if (powerReceiver == null)
        {
            powerReceiver = new PowerEventReceiver(context);
        }
        VpnUtils.registerReceiverCompat(true, context, powerReceiver, powerEvents);
        powerReceiverRegistered = true;
    }

    private void unregisterPowerReceiver()
    {
        // The receiver is dropped after unregistering, so the next registration creates a new
        // PowerEventReceiver.
        if (powerReceiverRegistered)
        {
            CtxLog.Debug("CtxVpnManager", "Removing power event receiver registration");
            context.unregisterReceiver(powerReceiver);
            powerReceiver = null;
            powerReceiverRegistered = false;
        }
    }

    public void disconnect()
    {
        requestDisconnect(false);
    }

    /**
     * Disconnects run on the main thread, inline when already there, so they are ordered with
     * queued main-thread work such as restarts.
     */
    public void requestDisconnect(boolean isRestartRequest)
    {
        runOnMainThread(() -> performDisconnect(isRestartRequest));
    }

    private void performDisconnect(boolean isRestartRequest)
    {
        disconnectVpn(isRestartRequest);
    }

    /**
     * Example: onShutdown calls this with true; if the store enables reconnect, the tunnel stops
     * but no logout is sent, a restart is flagged and the notification shows connecting, so
     * onDisconnected later restarts. Otherwise, as for a user disconnect, the service stops and a
     * logout is sent.
     */
    private synchronized void disconnectVpn(boolean isRestartRequest)
    {
        if (!isConnected())
        {
            CtxLog.Info("CtxVpnManager", "Ignoring disconnect request when VPN is not connected");
            return;
        }
        CtxLog.Info("CtxVpnManager", "VPN disconnect requested");
        reconnectOnNetworkUp = false;
        if (connectionTimer != null)
        {
            connectionTimer.cancel();
            connectionTimer = null;
        }
        stopNetworkMonitor();
        unregisterPowerReceiver();
        if (isRestartRequest && ConnectionStore.getInstance().isReconnectEnabled())
        {
            markRestartPending();
            updateVpnNotification(R.string.statusConnecting);
            VpnController.getInstance().stopTunnel();
            CtxLog.Info("CtxVpnManager", "Not sending logout request because we will be reconnecting soon");
            return;
        }

        CtxLog.Info("CtxVpnManager", "Disconnecting VPN service...");
        stopVpnService();
        sendLogoutRequest();
    }

    /**
     * DISCONNECTING makes isConnected false at once, so further disconnect requests are ignored.
     */
    private synchronized void stopVpnService()
    {
        if (state != VpnController.State.DISCONNECTED)
        {
            state = VpnController.State.DISCONNECTING;
            FirebaseCrashlytics.getInstance().log("VpnMgr: VPN service disconnect request...");
            VpnController.getInstance().stopVpnService();
        }
    }

    /**
     * Uses the client recorded in useAuthV3, which then returns to false so the next logout
     * defaults to classic.
     */
    private void sendLogoutRequest()
    {
        if (uiCallbacks != null)
        {
            uiCallbacks.showProgress(context.getString(R.string.logoutPDMessage));
        }
        if (useAuthV3)
        {
            CtxLog.Info("CtxVpnManager", "Performing AuthV3 logout...");
            authV3Client.logoff();
            useAuthV3 = false;
        }
        else
        {
            CtxLog.Info("CtxVpnManager", "Sending classic logout request...");
            classicClient.logoff();
        }
    }

    private static final class InstanceHolder
    {
        /**
         * Created on the first getInstance call.
         */
        static final VpnManager INSTANCE = new VpnManager();
    }

    /**
     * On the main thread the work runs inline, so the caller sees its effect before returning;
     * from other threads it is posted and runs later.
     */
    private void runOnMainThread(Runnable runnable)
    {
        if (isOnMainThread())
        {
            runnable.run();
        }
        else
        {
            mainHandler.post(runnable);
        }
    }

    private boolean isOnMainThread()
    {
        // Compares loopers; a thread without a looper gets null from myLooper and so is not the
        // main thread.
        return mainLooper == Looper.myLooper();
    }

    private boolean tryBeginAuth()
    {
        // Atomic claim: of two concurrent callers exactly one gets true.
        return authInProgress.compareAndSet(false, true);
    }

    private void clearAuthInProgress()
    {
        authInProgress.set(false);
    }

    private synchronized void resetStatistics()
    {
        // Zeroes the traffic counters for the new attempt.
        TrafficStats.resetCounters();
    }

    /**
     * Seeds failureDetails for a new attempt. Example: a per-app MDM profile of allow type on a
     * device with admin gives "MDM + PerApp + AE" and per_app_type "Allow"; a user profile gives
     * "User + Device". auth_protocol and gateway_type start as "Unknown" for the login paths to
     * replace.
     */
    private void buildAuditProperties()
    {
        failureDetails.clear();
        boolean androidEnterprise = VpnUtils.hasDeviceAdmin(context);
        String configProperties = isMdmProfile
                ? "MDM" + (perAppVpn ? " + PerApp" : " + Device") + (androidEnterprise ? " + AE" : " + DA")
                : "User + Device";
        failureDetails.put("config_properties", configProperties);
        failureDetails.put("managed", isMdmProfile ? "true" : "false");
        failureDetails.put("per_app", perAppVpn ? "true" : "false");
        if (perAppVpn)
        {
            failureDetails.put("per_app_type", perAppAllow ? "Allow" : "Disallow");
        }
        failureDetails.put("android_enterprise", androidEnterprise ? "true" : "false");
        failureDetails.put("auth_protocol", "Unknown");
        failureDetails.put("gateway_type", "Unknown");
        // The insecure-connection property is the inverse of the store's block-untrusted setting.
        AnalyticsManager.INSTANCE.setUserProperty("allow_insecure_conn", !ConnectionStore.getInstance().isBlockUntrustedEnabled() ? "true" : "false");
    }

    private void updateVpnNotification(int statusResId)
    {
        // Mutates the shared builder before posting it as id 201; setWhen stamps the time of the
        // update.
        String status = context.getString(statusResId);
        CtxLog.Debug("CtxVpnManager", "Updating VPN notification... to " + status);
        VpnUtils.postNotification(201, statusNotification.setContentText(status).setWhen(System.currentTimeMillis()).build());
    }

    private String getProfileDescription(Object profile)
    {
        // Returns "" for unknown profile types, after logging them.
        String name = "";
        if (profile instanceof SharedPreferences)
        {
            name = ((SharedPreferences) profile).getString("spDescription", "");
        }
        else if (profile instanceof VpnProfile)
        {
            name = ((VpnProfile) profile).getProfileName();
        }
        else
        {
            CtxLog.Error("CtxVpnManager", "Unknown profile object " + profile);
        }
        return name;
    }


    /**
     * Provide reference of application UI used by VPN manager for getting user
     * input/confirmation dialogs.
     */
    public interface VpnUiCallbacks
    {
        void showProgress(String message);

        void dismissProgress();

        void startAuthActivity(Intent intent);

        void requestPhoneStatePermission();

        /**
         * The callback has to be answered, since handleServerCertificate passes the user's choice
         * straight to PinningTrustManager's response.
         */
        void confirmServerCertificate(X509Certificate[] chain, PinningTrustManager.UserResponse callback);

        /**
         * ClientCertChooser.chooseAlias waits until this callback runs, so implementations must
         * call it, with null on cancel, or the waiting thread stays blocked.
         */
        void chooseClientCert(String[] keyTypes, Principal[] issuers, String profile, int keyStore, String preferName, KeyChainAliasCallback callback);

        void showMessage(int stringId);

        /**
         * The ConfirmCallback answer drives onVpnPermissionResult: true starts the service, false
         * ends the attempt.
         */
        void requestVpnPermission(Intent intent, ConfirmCallback callback);

        void showErrorDialog(int title, String message, int buttonText, DialogInterface.OnClickListener onOkClicked, DialogInterface.OnClickListener onCancelClicked);

        /**
         * The ResultCallback answer decides between transferring the session and cancelling the
         * login.
         */
        void showTransferPrompt(int titleResId, int messageResId, ResultCallback callback);
    }

    /**
     * For a user profile using certificate auth, looks up the chain of the chosen alias in the
     * background and, back on the main thread, stores the alias with the leaf certificate's
     * subject common name as the certificate option; with no common name nothing is written.
     */
    private static class CertChainFetchTask extends AsyncTask
    {
        /**
         * Weak reference to the application context, so the pending task does not keep it
         * reachable.
         */
        private WeakReference contextRef;

        private SharedPreferences.Editor editor;
        private String certAlias;
        private String certCn;

        CertChainFetchTask(Context context, SharedPreferences.Editor authEditor, String certAlias)
        {
            contextRef = new WeakReference<>(context.getApplicationContext());
            this.editor = authEditor;
            this.certAlias = certAlias;
        }


        protected Void fetchCertCn(Void... params)
        {
            try
            {
                // certAlias must be non-null; saveCertAuthOption passes only a non-null alias.
                if (certAlias.isEmpty())
                {
                    return null;
                }
                if (contextRef.get() != null)
                {
                    // KeyChain.getCertificateChain blocks and may not be called on the main
                    // thread, which is why it runs from doInBackground.
                    X509Certificate[] chain = KeyChain.getCertificateChain((Context) contextRef.get(), certAlias);
                    if (chain != null && chain.length > 0)
                    {
                        certCn = VpnUtils.getSubjectCommonName(chain[0]);
                    }
                }
            }
            catch (InterruptedException ex)
            {
                CtxLog.WarningWithThrowable("CtxVpnManager", "Thread interrupted while getting server certificate chain", ex);
                Thread.currentThread().interrupt();
            }
            catch (Exception e)
            {
                // Other failures are only logged, leaving certCn null so applyCertOption writes
                // nothing.
                CtxLog.Trace("CtxVpnManager", "Exception while fetching certificate CN " + e.getMessage());
            }
            return null;
        }


        protected void applyCertOption(Void result)
        {
            if (!TextUtils.isEmpty(certCn))
            {
                editor.putString("spCertAlias", certAlias);
                editor.putString("spCertOption", certCn);
                editor.apply();
            }
        }


        @Override
        protected Object doInBackground(Object[] objects)
        {
            return fetchCertCn();
        }

        @Override
        protected void onPostExecute(Object o)
        {
            applyCertOption((Void) o);
        }
    }


    /**
     * Checks whether this app can read the private key of the alias: granted turns true only when
     * KeyChain returns a key, and every failure leaves it false. The result reaches the callback,
     * with the original profile object, on the main thread.
     */
    private static class KeyAccessCheckTask extends AsyncTask
    {
        private KeyAccessCallback callback;
        private Object profileObject;
        private boolean granted = false;
        private WeakReference contextRef;
        private String alias;

        KeyAccessCheckTask(Context context, String certAlias, KeyAccessCallback callbackObject, Object profile)
        {
            contextRef = new WeakReference<>(context.getApplicationContext());
            alias = certAlias;
            callback = callbackObject;
            profileObject = profile;
        }


        protected Void checkAccess(Void... params)
        {
            try
            {
                if (TextUtils.isEmpty(alias))
                {
                    return null;
                }
                Context context = (Context) contextRef.get();
                if (context != null)
                {
                    // getPrivateKey returns null when the alias is not installed or access was not
                    // granted.
                    PrivateKey intermediate = KeyChain.getPrivateKey(context, alias);
                    if (intermediate != null)
                    {
                        granted = true;
                    }
                    else
                    {
                        CtxLog.Warning("CtxVpnManager", "Either we do not have access to private key or the certificate with alias [" + alias + "] is not installed");
                    }
                }
            }
            catch (InterruptedException ex)
            {
                CtxLog.WarningWithThrowable("CtxVpnManager", "Thread interrupted waiting for private key access", ex);
                Thread.currentThread().interrupt();
            }
            catch (KeyChainException ex)
            {
                // Before API 29 a missing grant can surface as an IllegalStateException cause; the
                // distinction only changes the log message.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ex.getCause() instanceof IllegalStateException)
                {
                    CtxLog.Warning("CtxVpnManager", "We do not have permission to access the private key of the certificate");
                }
                else
                {
                    CtxLog.Warning("CtxVpnManager", "Error while trying to access private key of certificate. Error: " + ex.getMessage());
                }
            }
            catch (Exception e)
            {
                CtxLog.WarningWithThrowable("CtxVpnManager", "Exception while waiting for private key access.", e);
            }
            catch (AssertionError ae)
            {
                CtxLog.WarningWithThrowable("CtxVpnManager", "AssertionError while waiting for private key access. This seem to occur on some devices.", ae);
            }

            return null;
        }

        protected void deliverResult(Void result)
        {
            // Runs on the main thread through onPostExecute; in this class the callback is
            // onCertAliasValidated.
            callback.onKeyAccessResult(granted, profileObject);
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            return checkAccess();
        }

        @Override
        protected void onPostExecute(Object o)
        {
            deliverResult((Void) o);
        }
    }


    private boolean isRetryableError(int error)
    {
        // True for every negative status and for 480 and 403; callers send these to
        // handleConnectError and treat other values as steps of a login still going on. Example:
        // -8 and 403 give true, 3 and 9 give false.
        return error < 0 || error == 480 || error == 403;
    }

    private boolean isNacError(int error)
    {
        // The three codes ErrorDialogConfig handles.
        return error == -6 || error == -7 || error == -5;
    }


    /**
     * Besides building the message, it clears the stored alias of a user profile and sets
     * "Automatic", so the next attempt does not use the same certificate again.
     */
    private String getHandshakeFailureMessage(String profileName)
    {
        CtxLog.Error("CtxVpnManager", "handshake failure");
        failureDetails.put("failure_reason", "Authentication failed");
        String errorText = context.getString(R.string.notReachableMessage, profileName);
        if (profile instanceof SharedPreferences)
        {
            saveCertOption((SharedPreferences) profile, "Automatic");
        }
        return errorText;
    }


    private void markInvalidServerCertificate()
    {
        // Keeps a reason recorded earlier, such as "User cancelled" from a rejected
        // server-certificate prompt.
        if (TextUtils.isEmpty((CharSequence) failureDetails.get("failure_reason")))
        {
            failureDetails.put("failure_reason", "Invalid server certificate");
        }
    }

    private void logUserAuthRequired(String text)
    {
        // Posts notification 301 with the given text.
        VpnUtils.showErrorNotification(301, "com.pelvaro.citrixvpn.StartUserAuthentication", text);
    }


    /**
     * Ends a failed attempt: maps the status to dialog text and a failure_reason, logs the
     * analytics event, frees the auth flag, marks the session disconnected, shows the dialog when
     * a UI exists, and schedules a backoff restart for Always-On. Example: -2 gives "Wrong
     * credentials" and the invalid-credentials text; an unlisted code such as -8 falls to the last
     * branch with "Gateway not reachable".
     */
    private void handleConnectError(int error, String profile, String customErrorMessage)
    {
        // The default OK action does nothing; only the NAC branch replaces it.
        DialogInterface.OnClickListener dialogOkClick = VpnManager::ignoreDialogClick;
        // connection must be non-null here; gateway host and type are recorded for every failure.
        failureDetails.put("customer_domain", VpnUtils.getHostName(connection.getServerAddress()));
        failureDetails.put("gateway_type", connection.getGatewayType().toString());
        failureDetails.put("auth_success", "false");
        failureDetails.put("result", "Failure");
        int dialogTitle = R.string.ConnectionErrorTitle;
        int dialogTextResId = R.string.ok;
        DialogInterface.OnClickListener dialogCancelClick = null;
        String dialogMessage;

        if (error == -1)
        {
            CtxLog.Error("CtxVpnManager", "server not reachable");
            failureDetails.put("failure_reason", "Gateway not reachable");
            dialogMessage = context.getString(R.string.notReachableMessage, profile);
        }
        else if (error == -4)
        {
            dialogMessage = getHandshakeFailureMessage(profile);
        }
        else if (error == 480)
        {
            CtxLog.Error("CtxVpnManager", "license exceeded");
            failureDetails.put("failure_reason", "License exceeded");
            dialogMessage = context.getString(R.string.licenceExceeded);
        }
        else if (error == 403)
        {
            CtxLog.Error("CtxVpnManager", "access denied");
            failureDetails.put("failure_reason", "Internal server error");
            dialogMessage = context.getString(R.string.accessDenied);
        }
        else if (error == -2)
        {
            CtxLog.Error("CtxVpnManager", "invalid credentials");
            failureDetails.put("failure_reason", "Wrong credentials");
            dialogMessage = context.getString(R.string.invalidCredentials);
        }
        else if (isNacError(error))
        {
            // ErrorDialogConfig records failure_reason itself, so this branch does not.
            ErrorDialogConfig nacError = new ErrorDialogConfig(error, customErrorMessage, R.string.ok, dialogOkClick, null);
            dialogMessage = nacError.getMessage();
            dialogTextResId = nacError.getButtonTextResId();
            dialogOkClick = nacError.getPositiveListener();
            dialogCancelClick = nacError.getNegativeListener();
        }
        else if (error == -3)
        {
            CtxLog.Error("CtxVpnManager", "server not trusted");
            markInvalidServerCertificate();
            dialogMessage = context.getString(R.string.untrustedServerMessage);
            dialogTitle = R.string.untrustedServerTitle;
        }
        else if (error == -21)
        {
            failureDetails.put("failure_reason", "Certificate pinning error");
            dialogMessage = context.getString(R.string.cert_pinning_error_message);
        }
        else if (isAthenaError(error))
        {
            failureDetails.put("failure_reason", "Invalid athena token");
            dialogMessage = getAthenaErrorMessage(error);
        }
        else if (error == -16)
        {
            failureDetails.put("failure_reason", "User cancelled");
            dialogMessage = context.getString(R.string.user_auth_required);
        }
        else
        {
            CtxLog.Error("CtxVpnManager", "Server not reachable. Check connection");
            failureDetails.put("failure_reason", "Gateway not reachable");
            dialogMessage = context.getString(R.string.vpnErrorMessage);
        }

        AnalyticsManager.INSTANCE.logEvent("vpn_authentication", failureDetails);

        clearAuthInProgress();
        state = VpnController.State.DISCONNECTED;

        if (uiCallbacks != null)
        {
            uiCallbacks.showErrorDialog(dialogTitle, dialogMessage, dialogTextResId, dialogOkClick, dialogCancelClick);
        }
        else
        {
            CtxLog.Info("CtxVpnManager", "No UI callback attached, not displaying error dialog");
        }

        // For Always-On the failure leads to a scheduled restart with backoff instead of waiting
        // for the user.
        if (isAlwaysOn())
        {
            CtxLog.Error("CtxVpnManager", "Failed to start Always-On VPN, most likely due to network error, scheduling restart...");
            scheduleRestart();
        }
    }


    private static void ignoreDialogClick(DialogInterface dialog, int which)
    {
    }

    private static void saveCertOption(SharedPreferences prefs, String certOption)
    {
        // Clears the alias as well, so the stored alias and option can't disagree.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("spCertAlias", "");// if there was something in shared pref, remove that
        editor.putString("spCertOption", certOption);
        editor.apply();
    }


    private String getProfileHtml()
    {
        // Wraps the profile description in bold markup for dialog text.
        return "<b>" + getProfileDescription(profile) + "</b>";
    }


    private void startVpnService()
    {
        // Reached on the main thread through requestVpnStart.
        CtxLog.Info("CtxVpnManager", "Starting VPN service");
        connectVpnService();
    }

    private synchronized void connectVpnService()
    {
        // Missing settings or gateway IP URL become status -1, which handleConnectFailure turns
        // into the not-reachable dialog. With refreshOnly the new session cookie goes to the
        // running service; otherwise a bundle with gateway URL, IP host, proxy user, cookie, user
        // agent, Always-On flag, profile and a connecting notification starts the service, and a
        // refused start also becomes -1.
        FirebaseCrashlytics.getInstance().log("VpnMgr: VPN service connect request, connObj: " + connection);
        if (connection == null || connection.getGatewayIpUrl() == null)
        {
            CtxLog.Error("CtxVpnManager", "Connection info or GW IP URL has become null, bailing out!");
            if (connection != null)
            {
                connection.setStatus(-1);
                handleConnectFailure();
            }
            return;
        }
        URL serverIpURL = connection.getGatewayIpUrl();
        if (refreshOnly)
        {
            CtxLog.Info("CtxVpnManager", "Refreshing session only, not starting new service");
            VpnController.getInstance().sendCookie("NSC_AAAC=" + connection.getSessionCookie());
        }
        else
        {
            Bundle connIntentCb = new ConnectionBundleBuilder().setGatewayUrl(connection.getGatewayUrl()).setGatewayHost(serverIpURL.getHost()).setProxyUser(connection.getProxyUser()).setCookie("NSC_AAAC=" + connection.getSessionCookie()).setUserAgent(clientId).setAlwaysOn(alwaysOn).setProfile(profile).setNotification(buildConnectingNotification()).build();
            if (!VpnController.getInstance().startVpn(context, true, connIntentCb))
            {
                CtxLog.Error("CtxVpnManager", "Failed to start VPN service");
                connection.setStatus(-1);
                handleConnectFailure();
            }
        }
        // refreshOnly is used for one call only, and the new service marks the previous shutdown
        // as no longer current.
        refreshOnly = false;
        sessionShutdown.set(false);
    }

    private Notification buildConnectingNotification()
    {
        // NOTE: always reset to original default status message
        return statusNotification.setContentText(context.getText(R.string.statusConnecting)).build();
    }

    private void handleConnectFailure()
    {
        // Acts only on codes accepted by isRetryableError; other statuses end here without a
        // dialog or analytics event.
        int error = connection.getStatus();
        if (isRetryableError(error))
        {
            handleConnectError(error, getProfileHtml(), null);
        }
    }

    // Athena token errors are the codes -15 to -11
    private boolean isAthenaError(int error)
    {
        return error <= -11 && error >= -15;
    }

    private String getAthenaErrorMessage(int error)
    {
        // Example: -11 or -12 without AML posts the launch notification and starts polling,
        // keeping the default text; -13 uses a different text and also notifies; -14 and -15 only
        // change the text, with -15 also posting notification 301.
        String errorMessage = context.getString(R.string.authenticate_with_workspace_message);
        if (error == -13)
        {
            errorMessage = context.getString(R.string.cwa_app_required);
            showLaunchWorkspaceNotification(context.getString(R.string.athena_session_expired_title), errorMessage);
        }
        else if (error == -11 || error == -12) {
            CtxLog.Error("CtxVpnManager", "Athena primary token has expired");

            if (!AthenaHelper.getInstance().isAmlEnabled())
            {
                showLaunchWorkspaceNotification(context.getString(R.string.athena_session_expired_title), errorMessage);
                startAthenaPolling();
            }
        }
        else if (error == -14)
        {
            errorMessage = context.getString(R.string.user_auth_required);
        }
        else if (error == -15)
        {
            errorMessage = context.getString(R.string.interactive_user_auth_required);
            logUserAuthRequired(errorMessage);
        }
        return errorMessage;
    }

    private void showLaunchWorkspaceNotification(String title, String message)
    {
        // Without an installed package that has a launch intent, no notification is posted and the
        // error is logged instead.
        Intent launchIntent = getWorkspaceLaunchIntent();
        if (launchIntent != null)
        {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
            String channelId = context.getString(R.string.vpn_notification_channel_id);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            // Auto-cancel removes it when tapped; the big-text style shows the whole message.
            builder.setContentText(message).setContentTitle(title).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setSmallIcon(android.R.drawable.ic_dialog_alert).setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                notificationManager.notify(102, builder.build());
            }
        }
        else
        {
            CtxLog.Error("CtxVpnManager", "Can't create CWA launch intent notification");
        }
    }

    private Intent getWorkspaceLaunchIntent()
    {
        // getApplicationInfo throws NameNotFoundException for a missing package, which becomes
        // null; getLaunchIntentForPackage can also return null when the package has no launcher
        // activity.
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null)
        {
            try
            {
                return packageManager.getLaunchIntentForPackage(context.getPackageManager().getApplicationInfo("com.pelvaro.Receiver", 0).packageName);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                CtxLog.Warning("CtxVpnManager", "Example Workspace app not found. This should not happen because we came here due to Athena token expiry.");
                return null;
            }
        }
        return null;
    }

    /**
     * Polls for 5 minutes at 5-second ticks, about 60 ticks. Each tick refreshes the connection's
     * auth domain and, unless a fetch is running, calls connectCloudGateway; onCloudLoginResult
     * stops polling when a token arrives, and onFinish gives up and cancels the login task.
     */
    private void startAthenaPolling()
    {
        CtxLog.Info("CtxVpnManager", "Start polling for Athena primary token availability");
        athenaPolling = true;
        long totalDuration = TimeUnit.MINUTES.toMillis(5);
        long tickInterval = TimeUnit.SECONDS.toMillis(5);
        athenaPollTimer = new CountDownTimer(totalDuration, tickInterval)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                if (athenaPolling)
                {
                    CtxLog.Info("CtxVpnManager", "Polling for Athena primary token...");
                    connection.setAuthDomain(AthenaHelper.getInstance().getAuthDomain());

                    if (athenaFetchInProgress)
                    {
                        CtxLog.Debug("CtxVpnManager", "Athena secondary token fetch already in progress...");
                        return;
                    }

                    authCallbacks.connectCloudGateway();
                }
            }

            @Override
            public void onFinish()
            {
                CtxLog.Trace("CtxVpnManager", "Athena primary token availability timer expired, giving up...");
                stopAthenaPolling();
                cancelAuthTask();
            }
        };

        athenaPollTimer.start();
    }

    private void stopAthenaPolling()
    {
        // The flag guards the timer, so the call is a no-op when polling never started.
        if (athenaPolling)
        {
            athenaPollTimer.cancel();
            athenaPolling = false;
            athenaPollTimer = null;
        }
    }


    private PinningTrustManager.PromptListener createCertChooserCallback()
    {
        // Installed on PinningTrustManager in connectProfile and invoked when a server certificate
        // needs the user's decision.
        return (chain, callback) -> handleServerCertificate(chain, callback);
    }

    private void handleServerCertificate(X509Certificate[] chain, PinningTrustManager.UserResponse response)
    {
        // Without a UI the certificate is rejected on an executor thread rather than on the
        // calling one.
        VpnUiCallbacks callbacks = uiCallbacks;
        if (callbacks == null)
        {
            CtxLog.Info("CtxVpnManager", "No UI callback attached, can't prompt user to accept server cert");
            executor.execute(() -> rejectServerCertificate(response));
            return;
        }
        callbacks.confirmServerCertificate(chain, accepted -> onServerCertificateResponse(response, accepted));
    }

    private static void rejectServerCertificate(PinningTrustManager.UserResponse response)
    {
        response.onResponse(false);
    }

    private void onServerCertificateResponse(PinningTrustManager.UserResponse response, boolean accepted)
    {
        // A rejection records "User cancelled", which markInvalidServerCertificate later keeps.
        if (!accepted)
        {
            failureDetails.put("failure_reason", "User cancelled");
        }
        response.onResponse(accepted);
    }

    private CertSelection.AuthType createConnectionListener()
    {
        // A new chooser per attempt, installed on HttpClientHolder by connectProfile.
        return new ClientCertChooser();
    }

    public interface ConfirmCallback
    {
        void onConfirm(boolean ok);
    }

    public interface ResultCallback
    {
        void onResult(boolean ok);
    }

    /**
     * Runs on the main thread after RestartVpnTask. With no network it waits for
     * onNetworkStateChanged, which reschedules while reconnectPending is set; restartInProgress is
     * cleared in both cases so that rescheduling can start a new thread.
     */
    private class ReconnectTask implements Runnable
    {
        @Override
        public void run()
        {
            CtxLog.Debug("CtxVpnManager", "Executing reconnect VPN service task");
            if (!isNetworkConnected())
            {
                CtxLog.Info("CtxVpnManager", "network not connected, waiting for next network event...");
            }
            else
            {
                CtxLog.Debug("CtxVpnManager", "VPN state: " + VpnController.getInstance().getState());
                // A connect that finished while this task waited has cleared the flags, and then
                // nothing is started.
                if (hasPendingReconnect())
                {
                    reconnectIfNeeded();
                }
            }
            restartInProgress = false;
        }

        private void reconnectIfNeeded()
        {
            connectVpnService();
        }
    }

    // Restart delay doubles every fifth attempt, capped at MAX_RESTART_DELAY_MS
    private void scheduleRestart()
    {
        // Example from the 5000 ms base: calls 1 to 4 wait 5000 ms, call 5 waits 10000, call 10
        // 20000, call 15 40000, call 20 80000, call 25 160000, and call 30 would wait 320000 but
        // is capped to 300000. The flag keeps one delayed restart queued; a call while one is
        // queued only logs.
        if (restartScheduled.compareAndSet(false, true))
        {
            restartCount++;
            if ((restartCount % 5) == 0)
            {
                restartDelayMs <<= 1;
            }
            if (restartDelayMs > MAX_RESTART_DELAY_MS)
            {
                restartDelayMs = MAX_RESTART_DELAY_MS;
            }
            CtxLog.InfoFormat("CtxVpnManager", "Scheduling VPN restart after %d ms...", restartDelayMs);
            // The delayed run goes through restartVpnIfNeeded, which consumes the flag set here.
            mainHandler.postDelayed(() -> restartVpnIfNeeded(), restartDelayMs);
        }
        else
        {
            CtxLog.Info("CtxVpnManager", "VPN restart already scheduled...");
        }
    }

    /**
     * Decides how to restart once a restart is flagged. When the device is idle and the app is not
     * exempt from battery optimisation, a non-Always-On session without power monitoring gives up,
     * and an Always-On restart is handed to AoVpnRestartJobService. Otherwise an Always-On restart
     * is requested by broadcast and a user VPN reconnects with the last used profile.
     */
    private void restartVpnIfNeeded()
    {
        if (isDeviceIdle() && !isIgnoringBatteryOptimizations())
        {
            CtxLog.Info("CtxVpnManager", "Device is in idle mode, will restart VPN on idle mode change...");
            if (!powerReceiverRegistered && !isAlwaysOn())
            {
                CtxLog.Warning("CtxVpnManager", "Power events are not monitored, user might have to restart the VPN manually.");
                return;
            }
            else if (restartScheduled.compareAndSet(true, false) && isAlwaysOn())
            {
                AoVpnRestartJobService.Companion.scheduleRestart(context);
                return;
            }
        }

        if (restartScheduled.compareAndSet(true, false))
        {
            if (isAlwaysOn())
            {
                CtxLog.Info("CtxVpnManager", "Requesting VPN restart for Always-On...");
                VpnUtils.broadcastAlwaysOnVpnStart(context);
            }
            else
            {
                CtxLog.Info("CtxVpnManager", "Reconnecting user VPN...");
                reconnectUserVpn();
            }
        }
    }

    /**
     * Runs on its own thread: it sleeps 5 s, then replaces any queued ReconnectTask with one due 2
     * s later, about 7 s after scheduleRestartThread.
     */
    private class RestartVpnTask implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                CtxLog.Info("CtxVpnManager", "Waiting before restarting VPN service...");
                Thread.sleep(TimeUnit.SECONDS.toMillis(5));
            }
            catch (InterruptedException ie)
            {
                CtxLog.WarningWithThrowable("CtxVpnManager", "Thread interrupted while waiting to relaunch VPN", ie);
                Thread.currentThread().interrupt();
            }
            catch (Exception e)
            {
                CtxLog.ErrorWithThrowable("CtxVpnManager", "Exception caught while stopping VPN services", e);
            }
            mainHandler.removeCallbacks(reconnectTask);
            mainHandler.postDelayed(reconnectTask, TimeUnit.SECONDS.toMillis(2));
        }
    }

    private void scheduleRestartThread()
    {
        // restartInProgress keeps one restart thread at a time; ReconnectTask.run and onConnected
        // clear it.
        if (restartInProgress)
        {
            CtxLog.Debug("CtxVpnManager", "VPN restart already in progress, skipping");
            return;
        }
        restartInProgress = true;
        new Thread(new RestartVpnTask()).start();
    }

    private void markRestartPending()
    {
        // reasserting also makes reconnectMux skip until onConnected clears it.
        CtxLog.Info("CtxVpnManager", "Setting VPN restart flag...");
        restartScheduled.set(true);
        reasserting = true;
    }

    /**
     * Set by scheduleRestartThread; cleared by ReconnectTask.run and onConnected.
     */
    private volatile boolean restartInProgress = false;


    public String getLastUsedProfile()
    {
        // "" when no profile has been stored yet; reconnectUserVpn then uses the default profile.
        return preferences.getString("LAST_USED_PROFILE", "");
    }
    /**
     * Set while the tunnel is being re-established by markRestartPending or restartForNewApp;
     * reconnectMux skips during that time.
     */
    private volatile boolean reasserting = false;

    /**
     * Receives GatewayLoginTask callbacks and runs the login for one attempt. Gateway discovery
     * picks classic, AuthV3 or cloud login; classic and AuthV3 success lead to
     * onRegistrationRequired, which reports an error or continues to onAuthSuccess, VPN consent
     * and startVpnService. Failures set a status code on the shared connection and call
     * handleConnectFailure or handleConnectError. It is static and reaches the manager through the
     * reference passed in.
     */
    private static class AuthFlowCallbacks implements GatewayLoginTask.LoginCallback
    {
        private Context context;
        private VpnManager manager;

        AuthFlowCallbacks(Context context, VpnManager mgr)
        {
            this.context = context;
            manager = mgr;
        }


        @Override
        public Context getContext()
        {
            return context.getApplicationContext();
        }

        @Override
        public void onLoginRequired()
        {
            CtxLog.Trace("CtxVpnManager", "in async logout");
            HttpClientHolder.getInstance().clearInstance();
        }


        @Override
        public void onGatewayTypeDiscovered(ConnectionSettings.GatewayType type) {
            // On-premises gateways: Always-On goes straight to classic login, while interactive
            // sessions probe for AuthV3 first. An unknown type fails with the connection's current
            // status.
            if (type == ConnectionSettings.GatewayType.ON_PREM) {
                if (manager.isAlwaysOn()) {
                    CtxLog.Info("CtxVpnManager", "Using classic authentication for Always-On VPN");
                    startClassicAuth();
                }
                else
                {
                    detectAuthV3();
                }
            }
            else if (type == ConnectionSettings.GatewayType.CLOUD) {
                connectCloudGateway();
            }
            else {
                CtxLog.Error("CtxVpnManager", "Ignoring unknown gateway type after gateway discovery");
                manager.handleConnectFailure();
            }
        }

        /**
         * Example: without Athena info the status becomes -13 and onCloudLoginResult(false) runs;
         * outside AML and while not polling this leads to handleConnectFailure and the -13 Athena
         * dialog, while during polling the next tick tries again.
         */
        private void connectCloudGateway()
        {
            manager.failureDetails.put("auth_protocol", "Athena");
            CtxLog.Trace("CtxVpnManager", "Connecting to cloud gateway");

            if (!hasAthenaInfo())
            {
                CtxLog.Error("CtxVpnManager", "No Athena information found for this VPN configuration");
                manager.connection.setStatus(-13);
                onCloudLoginResult(false);
                return;
            }
            startCloudLogin();
        }

        /**
         * In AML mode an active store URL is enough; otherwise the connection needs the store's
         * auth domain (the polling tick refreshes it before checking again).
         */
        private boolean hasAthenaInfo()
        {
            if (AthenaHelper.getInstance().isAmlEnabled())
            {
                return !TextUtils.isEmpty(AthenaHelper.getInstance().getActiveStoreUrl());
            }

            return !TextUtils.isEmpty(manager.connection.getAuthDomain());
        }

        private void startCloudLogin()
        {
            // The fetch flag blocks poll ticks until the result arrives; status 9 with null
            // certificate fields starts the cloud login task.
            manager.athenaFetchInProgress = true;
            manager.startStatusTask(9, R.string.connectionPDMessage, null, null);
        }

        @Override
        public void onAthenaTokenFetched(boolean success)
        {
            onCloudLoginResult(success);
        }

        /**
         * Handles the result of fetching Athena tokens.
         *
         * @param tokenFetched true if a token is now available
         */
        private void onCloudLoginResult(boolean tokenFetched)
        {
            // In AML mode a failure ends the attempt at once. Otherwise a success stops polling,
            // and a failure ends the attempt unless polling goes on. In both modes a fetched token
            // starts the login task with status 2.
            manager.athenaFetchInProgress = false;
            if (AthenaHelper.getInstance().isAmlEnabled()) {
                if (tokenFetched)
                {
                    CtxLog.Info("CtxVpnManager", "Athena secondary token is now available...");
                } else {
                    CtxLog.Info("CtxVpnManager", "Couldn't get Athena secondary token");
                    manager.handleConnectFailure();
                }
            }
            else
            {
                if (tokenFetched)
                {
                    CtxLog.Info("CtxVpnManager", "Athena primary token is now available...");
                    manager.stopAthenaPolling();
                }
                else
                {
                    CtxLog.Debug("CtxVpnManager", "Athena token discovery or secondary token fetch failed");
                    if (!manager.athenaPolling)
                    {
                        manager.handleConnectFailure();
                    }
                    else
                    {
                        CtxLog.Info("CtxVpnManager", "continue polling for Athena primary token...");
                    }
                }
            }
            if (tokenFetched) {
                manager.startStatusTask(2, R.string.loginPDMessage, null, null);
            }
        }

        @Override
        public void onRegistrationRequired(String url)
        {
            // Called by the task and by both auth paths with a null URL. Example: classic success
            // sets status 9, which isRetryableError rejects, so login continues; a -6 status
            // instead opens the error flow with url as the enrollment link. With certificate auth
            // enabled on HttpClientHolder, the chosen certificate is remembered first.
            CtxLog.Detail("CtxVpnManager", "in async result for sessioncookie no password  : " + manager.connection.getStatus());
            int error = manager.connection.getStatus();
            String profile = manager.getProfileDescription(manager.profile);
            String askUserCredMsg = "<b>" + profile + "</b>";
            if (manager.isRetryableError(error))
            {
                manager.handleConnectError(error, askUserCredMsg, url);
            }
            else
            {
                if (HttpClientHolder.getInstance().isEnabled())
                {
                    saveCertAuthOption(profile);
                }
                onAuthSuccess();
            }
        }


        @Override
        public void onCredentialsNeeded()
        {
            // The status decides: codes accepted by isRetryableError end in an error dialog, 3 is
            // treated as certificate-only and goes to onAuthSuccess, 4 continues only with auto or
            // silent login enabled, and any other value opens the credentials screen.
            int error = manager.connection.getStatus();
            CtxLog.Trace("CtxVpnManager", "in async result, authType : " + error);
            String profile = manager.getProfileHtml();
            if (manager.isRetryableError(error))
            {
                CtxLog.Trace("CtxVpnManager", "error cases for get_pwcount");
                manager.handleConnectError(error, profile, null);
            }
            else if (error == 3)
            {
                CtxLog.Trace("CtxVpnManager", "cert only auth enabled");
                onAuthSuccess();
            } else if (error == 4) {
                maybeShowLoginProgress();
            }
            else
            {
                showAuthenticationActivity();
            }
        }

        private void maybeShowLoginProgress()
        {
            if (manager.connection.isAutoLoginEnabled() || manager.connection.isSilentLoginEnabled())
            {
                manager.startStatusTask(2, R.string.loginPDMessage, null, null);
            }
        }

        private void showAuthenticationActivity()
        {
            // The field labels come from the current task; a missing task is read as a cancelled
            // attempt and state is left as it is.
            CtxLog.Trace("CtxVpnManager", "start authentication activity");
            if (manager.uiCallbacks == null)
            {
                CtxLog.Info("CtxVpnManager", "No UI callback attached, not displaying authentication activity");
                manager.clearAuthInProgress();
                manager.state = VpnController.State.DISCONNECTED;
                return;
            }
            if (manager.authTask == null)
            {
                CtxLog.Info("CtxVpnManager", "Not asking user credentials. Authentication attempt might have been cancelled by user?");
                return;
            }
            Intent launchIntent = new Intent(context, AuthenticationActivity.class);
            launchIntent.putExtra("CONNECTION_OBJECT", manager.connection);

            launchIntent.putExtra("USERNAME_FIELD_NAME", manager.authTask.getUsername());
            launchIntent.putExtra("PASSWORD_FIELD_NAME", manager.authTask.getPassword());
            launchIntent.putExtra("PASSWORD2_FIELD_NAME", manager.authTask.getPassword2());
            manager.uiCallbacks.startAuthActivity(launchIntent);
        }

        @Override
        public void onPhoneStatePermissionDenied()
        {
            if (manager.uiCallbacks == null)
            {
                CtxLog.Info("CtxVpnManager", "No UI callback attached, not displaying phone state permission request");
                return;
            }
            manager.uiCallbacks.requestPhoneStatePermission();
        }

        @Override
        public void showProgress(final String msg)
        {
            // While polling, each 5-second tick restarts the cloud login, so progress dialogs are
            // suppressed instead of appearing on every tick.
            if (manager.athenaPolling)
            {
                CtxLog.Debug("CtxVpnManager", "Not showing progress dialog");
                return;
            }
            else
            {
                CtxLog.Debug("CtxVpnManager", "Show progress dialog with message: " + msg);
            }
            if (manager.uiCallbacks == null)
            {
                CtxLog.Info("CtxVpnManager", "No UI callback attached, not displaying any progress dialog");
                return;
            }
            manager.uiCallbacks.showProgress(msg);
        }

        @Override
        public void onCleanup()
        {
            CtxLog.Debug("CtxVpnManager", "Dismiss progress dialog");
            if (manager.uiCallbacks == null)
            {
                CtxLog.Info("CtxVpnManager", "No UI callback attached, not dismissing any progress dialog");
                return;
            }
            manager.uiCallbacks.dismissProgress();
        }

        @Override
        public void setProgressVisible(boolean showTransferPrompt)
        {
            // true comes from the AuthV3 path and false from the classic path; onTransferChoice
            // uses it to pick the client that transfers or cancels.
            CtxLog.Trace("CtxVpnManager", "Transfer login enabled");
            if (manager.uiCallbacks == null)
            {
                CtxLog.Info("CtxVpnManager", "No UI callback attached, not displaying transfer login prompt");
                return;
            }
            manager.uiCallbacks.showTransferPrompt(R.string.transferLogonTitle, R.string.transferMessage, ok -> onTransferChoice(showTransferPrompt, ok));
            VpnTunnelEventBuilder.getInstance().setTransferLogin(true);
        }

        private void onTransferChoice(boolean isNewClient, boolean ok)
        {
            if (ok)
            {
                showProgress(context.getString(R.string.loginPDMessage));
                if (isNewClient)
                {
                    manager.authV3Client.transferSession();
                }
                else
                {
                    manager.classicClient.transferLogon();
                }
            }
            else
            {
                showProgress(context.getString(R.string.logoutPDMessage));
                CtxLog.Info("CtxVpnManager", "User declined transfer login request. Logging out...");
                if (isNewClient)
                {
                    manager.authV3Client.cancelAuth();
                }
                else
                {
                    manager.classicClient.cancelAuth();
                }
            }
        }

        private void detectAuthV3()
        {
            // The probe's answer is moved to the main thread by onAuthV3Probe before it is acted
            // on.
            showProgress(context.getString(R.string.connectionPDMessage));
            CtxLog.Debug("CtxVpnManager", "Detecting auth v3 support...");
            FirebaseCrashlytics.getInstance().log("DetectAuthV3: with fqdn: " + manager.connection.getGatewayUrl() + " and IP: " + manager.connection.getGatewayIpUrl() + ", connObj: " + manager.connection);
            manager.authV3Client.startDetection(manager.connection.getGatewayUrl().toString(), manager.connection.getGatewayIpUrl().getHost(), s -> onAuthV3Probe(s));
        }

        private void onAuthV3Probe(String url)
        {
            manager.runOnMainThread(() -> onAuthV3Detected(url));
        }

        private void onAuthV3Detected(String url)
        {
            // An empty URL means no AuthV3 service was found, so classic login is used.
            onCleanup();
            if (TextUtils.isEmpty(url))
            {
                CtxLog.Debug("CtxVpnManager", "AuthV3 support not found, falling back to legacy auth");
                startClassicAuth();
            }
            else
            {
                startAuthV3Logon(url);
            }
        }


        /**
         * Used to initiate classic auth flow.
         */
        private void startClassicAuth()
        {
            // Records "Legacy" as the protocol; states come back through onClassicStateAsync on
            // the main thread.
            showProgress(context.getString(R.string.connectionPDMessage));
            manager.failureDetails.put("auth_protocol", "Legacy");
            FirebaseCrashlytics.getInstance().log("Classic: startAuth with fqdn: " + manager.connection.getGatewayUrl() + ", connObj: " + manager.connection);
            manager.classicClient.connect(manager.connection.getGatewayUrl().toString(), manager.connection.getGatewayIpUrl().getHost(), s -> onClassicStateAsync(s));
        }

        /**
         * Used to initiate auth v3 login
         *
         * @param authServiceUrl url
         */
        private void startAuthV3Logon(String authServiceUrl)
        {
            // Records "V3" as the protocol; states come back through onAuthV3StateAsync on the
            // main thread.
            showProgress(context.getString(R.string.connectionPDMessage));
            manager.failureDetails.put("auth_protocol", "V3");
            CtxLog.Debug("CtxVpnManager", "AuthV3 gateway detected, starting AuthV3 logon...");
            manager.authV3Client.startAuth(authServiceUrl, s -> onAuthV3StateAsync(s));
        }


        private void onClassicStateAsync(AuthState state)
        {
            manager.runOnMainThread(() -> onClassicState(state));
        }

        private void onClassicState(AuthState state)
        {
            // InProgress keeps the dialog; any other state dismisses it first. Authenticated
            // stores status 9 and the cookie and marks classic for logout; credential requirements
            // are recorded for analytics, then handled; failures become status codes through
            // handleConnectionError.
            if (state instanceof AuthState.InProgress)
            {
                CtxLog.Debug("CtxVpnManager", "Classic auth in progress...");
                return;
            }
            onCleanup();
            CtxLog.Info("CtxVpnManager", "Classic auth state: " + state);
            if (state instanceof AuthState.Authenticated)
            {
                manager.connection.setStatus(9);
                manager.connection.setSessionCookie(((AuthState.Authenticated) state).getSessionCookie());
                manager.useAuthV3 = false;
                onRegistrationRequired(null);
            }
            else if (state instanceof AuthState.UserCredentialsRequired)
            {
                ClassicAuthRequirements m = ((AuthState.UserCredentialsRequired) state).getAuthRequirements();
                CtxLog.Info("CtxVpnManager", "Got classic auth requirements...");
                buildGatewayAuthProperties(m);
                handleClassicRequirements(m);
            }
            else if (state instanceof AuthState.ReadPhoneStatePermissionRequired)
            {
                CtxLog.Info("CtxVpnManager", "Read phone state permission is required for NAC check, asking user...");
                onPhoneStatePermissionDenied();
            }
            else if (state instanceof AuthState.TransferLoginRequired)
            {
                CtxLog.Info("CtxVpnManager", "Classic login requires transfer login, asking user...");
                CtxLog.Debug("CtxVpnManager", "Message from gateway: " + ((AuthState.TransferLoginRequired) state).getSessionTransferMessage());
                setProgressVisible(false);
            }
            else if (state instanceof AuthState.Error)
            {
                CtxLog.Error("CtxVpnManager", "Error: " + ((AuthState.Error) state).getMessage());
                manager.connection.setStatus(-8);
                manager.handleConnectFailure();
            }
            else if (state instanceof AuthState.AuthFailed)
            {
                handleConnectionError(manager.connection, ((AuthState.AuthFailed) state).getReason());
            }
            else if (state instanceof AuthState.LoggedOff)
            {
                CtxLog.Info("CtxVpnManager", "User logged off");
                manager.state = VpnController.State.DISCONNECTED;
            }
            else if (state instanceof AuthState.UserCancelled)
            {
                CtxLog.Info("CtxVpnManager", "User cancelled authentication");
                handleConnectionError(manager.connection, state);
            }
        }

        private void handleConnectionError(ConnectionSettings connObj, Object cause)
        {
            // Example: InvalidCredentials becomes -2 and the invalid-credentials dialog,
            // LicenseExceeded 480, Forbidden 403, NetworkError -1, UserCancelled -16, anything
            // else -8 with the generic dialog. NAC errors skip handleConnectFailure and go to
            // handleConnectError with the registration URL.
            if (cause instanceof AuthError.InvalidCredentials)
            {
                connObj.setStatus(-2);
            }
            else if (cause instanceof AuthError.LicenseExceeded)
            {
                connObj.setStatus(480);
            }
            else if (cause instanceof AuthError.Forbidden)
            {
                connObj.setStatus(403);
            }
            else if (cause instanceof AuthError.NacError)
            {
                handleNacFailure(connObj, (AuthError.NacError) cause);
                return;
            }
            else if (cause instanceof AuthError.NetworkError)
            {
                connObj.setStatus(-1);
            }
            else if (cause instanceof AuthState.UserCancelled)
            {
                connObj.setStatus(-16);
            }
            else
            {
                connObj.setStatus(-8);
            }
            manager.handleConnectFailure();
        }

        private void handleNacFailure(ConnectionSettings connObj, AuthError.NacError cause)
        {
            // NotManaged and NotEnrolled both become -6, the enroll dialog; NotCompliant becomes
            // -7 and CheckFailed -5.
            if (cause.getReason() instanceof DeviceCheckReason.NotManaged)
            {
                connObj.setStatus(-6);
            }
            else if (cause.getReason() instanceof DeviceCheckReason.NotEnrolled)
            {
                connObj.setStatus(-6);
            }
            else if (cause.getReason() instanceof DeviceCheckReason.NotCompliant)
            {
                connObj.setStatus(-7);
            }
            else if (cause.getReason() instanceof DeviceCheckReason.CheckFailed)
            {
                connObj.setStatus(-5);
            }
            manager.handleConnectError(connObj.getStatus(), manager.getProfileHtml(), cause.getRegistrationUrl());
        }

        private void onVpnPermissionResult(boolean approved)
        {
            // Denial ends the attempt without a dialog.
            if (approved)
            {
                CtxLog.Info("CtxVpnManager", "User granted VPN connect permission");
                requestVpnStart();
            }
            else
            {
                CtxLog.Error("CtxVpnManager", "User denied VPN connect permission");
                manager.clearAuthInProgress();
                manager.state = VpnController.State.DISCONNECTED;
            }
        }

        private void onAuthV3StateAsync(AuthState state)
        {
            manager.runOnMainThread(() -> onAuthV3State(state));
        }

        private void onAuthV3State(AuthState authState)
        {
            // Mirrors onClassicState, but success stores status 8 and marks AuthV3 for logout, and
            // a cancel becomes -16 with the user-auth-required dialog.
            if (authState instanceof AuthState.InProgress)
            {
                CtxLog.Debug("CtxVpnManager", "Auth V3 login in progress...");
                return;
            }

            onCleanup();
            CtxLog.Info("CtxVpnManager", "AuthV3 login result, state: " + authState);

            if (authState instanceof AuthState.Authenticated)
            {
                manager.connection.setStatus(8);
                manager.connection.setSessionCookie(((AuthState.Authenticated) authState).getSessionCookie());
                manager.useAuthV3 = true;
                onRegistrationRequired(null);
            }
            else if (authState instanceof AuthState.TransferLoginRequired)
            {
                CtxLog.Info("CtxVpnManager", "Auth V3 login requires transfer login, asking user...");
                CtxLog.Debug("CtxVpnManager", "Message from gateway: " + ((AuthState.TransferLoginRequired) authState).getSessionTransferMessage());
                setProgressVisible(true);
            }
            else if (authState instanceof AuthState.Error)
            {
                CtxLog.Error("CtxVpnManager", "Error: " + ((AuthState.Error) authState).getMessage());
                manager.connection.setStatus(-8);
                manager.handleConnectFailure();
            }
            else if (authState instanceof AuthState.LoggedOff)
            {
                CtxLog.Info("CtxVpnManager", "User logged off");
                manager.state = VpnController.State.DISCONNECTED;

            }
            else if (authState instanceof AuthState.UserCancelled)
            {
                CtxLog.Info("CtxVpnManager", "User cancelled authentication");
                manager.connection.setStatus(-16);
                manager.handleConnectFailure();
            }
        }


        private void onAuthSuccess()
        {
            // Logs the success event and fills the tunnel-event fields, then asks for VPN consent:
            // VpnService.prepare returns null when consent already exists, so the service starts
            // directly; otherwise the UI shows the system dialog, and without a UI the attempt
            // ends.
            manager.failureDetails.put("result", "Success");
            manager.failureDetails.put("auth_success", "true");
            manager.failureDetails.put("failure_reason", "Success");
            manager.failureDetails.put("gateway_type", manager.connection.getGatewayType().toString());
            String domain = VpnUtils.getHostName(manager.connection.getServerAddress());
            manager.failureDetails.put("customer_domain", domain);
            AnalyticsManager.INSTANCE.logEvent("vpn_authentication", manager.failureDetails);
            reportAuthSuccess(domain);
            Intent prepIntent = VpnService.prepare(context);
            if (prepIntent != null)
            {
                if (manager.uiCallbacks == null)
                {
                    CtxLog.Info("CtxVpnManager", "No UI callback attached, not asking for VPN permission");
                    manager.clearAuthInProgress();
                    manager.state = VpnController.State.DISCONNECTED;
                    return;
                }
                manager.uiCallbacks.requestVpnPermission(prepIntent, confirmed -> onVpnPermissionResult(confirmed));
                CtxLog.Trace("CtxVpnManager", "after start vpn");
            }
            else
            {
                requestVpnStart();
                CtxLog.Trace("CtxVpnManager", "in start vpn else");
            }
        }

        private void reportAuthSuccess(String domain)
        {
            // The event builder is reset first so fields of an earlier tunnel don't carry over;
            // Always-On tunnels are marked as started by "System".
            VpnTunnelEventBuilder.getInstance().reset();
            VpnTunnelEventBuilder.getInstance().setCustomerDomain(domain);
            if (manager.isAlwaysOn())
            {
                VpnTunnelEventBuilder.getInstance().setTunnelStartedBy("System");
            }
            else
            {
                VpnTunnelEventBuilder.getInstance().setTunnelStartedBy("Example Secure Access App");
            }
            VpnTunnelEventBuilder.getInstance().setConfigProperties((String) manager.failureDetails.get("config_properties"));
            VpnTunnelEventBuilder.getInstance().setEnterpriseProperties(manager.failureDetails);
        }

        private void buildGatewayAuthProperties(ClassicAuthRequirements m)
        {
            // Builds a " + " joined list. Example: certificate-only, a password count of 0 and
            // OAuth give "Client Certificate + LDAP single factor + OAuth"; a NAC check adds a
            // label chosen from the MDM profile's device-id type.
            StringBuilder authProtocols = new StringBuilder();
            if (m.isCertOnlyAuth())
            {
                appendPart(authProtocols, "Client Certificate");
            }
            appendLoginType(authProtocols, m.getPwCount());
            if (m.isOauthTokenRequired())
            {
                appendPart(authProtocols, "OAuth");
            }
            if (m.isNacCheckRequired())
            {
                appendNacType(authProtocols);
            }
            if (authProtocols.length() > 0)
            {
                manager.failureDetails.put("gateway_auth_properties", authProtocols.toString());
            }
        }

        private void appendNacType(StringBuilder authProtocols)
        {
            // Only MDM profiles get a NAC label, chosen by whether the device-id type equals
            // "udid" ignoring case.
            if (manager.profile instanceof VpnProfile)
            {
                if ("udid".equalsIgnoreCase(((VpnProfile) manager.profile).getDeviceIdType()))
                {
                    appendPart(authProtocols, "NAC-XenMobile");
                }
                else
                {
                    appendPart(authProtocols, "NAC-Intune");
                }
            }
        }

        private void appendLoginType(StringBuilder authProtocols, int loginType)
        {
            // Counts 0 and 2 have their own labels; any other count gets the fallback label.
            if (loginType == 0)
            {
                appendPart(authProtocols, "LDAP single factor");
            }
            else if (loginType == 2)
            {
                appendPart(authProtocols, "LDAP two factor");
            }
            else
            {
                appendPart(authProtocols, "No password");
            }
        }

        private void appendPart(StringBuilder builder, String value)
        {
            // The separator goes only between parts, never before the first one.
            if (builder.length() > 0)
            {
                builder.append(" + ");
                builder.append(value);
            }
            else
            {
                builder.append(value);
            }
        }

        private void requestVpnStart()
        {
            // startVpnService runs on the main thread through runOnMainThread.
            manager.runOnMainThread(manager::startVpnService);
        }

        private void handleClassicRequirements(ClassicAuthRequirements m)
        {
            // The NAC labels are stored first so later NAC error dialogs have text. A count of -1
            // cancels login when neither NAC nor OAuth is needed and otherwise continues with the
            // gateway's username and empty passwords; any other count asks the user.
            applyNacErrorLabels(m);
            if (m.getPwCount() == -1)
            {
                if (!m.isNacCheckRequired() && !m.isOauthTokenRequired())
                {
                    CtxLog.Error("CtxVpnManager", "No password is required, yet we are here, why don't we have session cookie already? Bailing out!!!");
                    manager.classicClient.cancelAuth();
                }
                else
                {
                    CtxLog.Info("CtxVpnManager", "Only NAC check required, initiating authentication directly...");
                    String username = m.getUsername();
                    classicLoginWithoutPassword(username);
                }
            }
            else
            {
                CtxLog.Info("CtxVpnManager", "User credentials needed, asking user...");
                askUserCredentials(m);
            }
        }

        // NAC-only login sends empty passwords
        private void classicLoginWithoutPassword(String username)
        {
            manager.classicClient.setCredentials(username, "", "");
        }

        private void askUserCredentials(ClassicAuthRequirements m)
        {
            if (manager.uiCallbacks == null)
            {
                CtxLog.Info("CtxVpnManager", "UI callbacks are not attached, can't ask for user credentials, bailing out.");
                manager.clearAuthInProgress();
                manager.state = VpnController.State.DISCONNECTED;
                return;
            }
            ConnectionSettings conObj = manager.connection;
            // Status 2 marks two passwords, which onAuthInfoResult uses to read the second one;
            // every other count sets 1.
            conObj.setStatus(m.getPwCount() != 2 ? 1 : 2);
            String username = m.getUsername();
            if (!TextUtils.isEmpty(username))
            {
                conObj.setUserName(username);
                // A username supplied by the gateway is locked so the user cannot change it.
                conObj.setUserNameLocked(true);
            }
            LangResourceValues labels = m.getLangResourceValues();
            String usernameHint = context.getString(R.string.defaultUsernameHint);
            String passwordHint = context.getString(R.string.defaultPasswordHint);
            String password2Hint = context.getString(R.string.defaultPassword2Hint);
            // Gateway labels replace the default hints when non-empty.
            String userLabel = labels.getUserNameLabel();
            String usernameField = !userLabel.isEmpty() ? userLabel : usernameHint;
            String passLabel = labels.getPasswordLabel();
            String passwordField = !passLabel.isEmpty() ? passLabel : passwordHint;
            String pass2Label = labels.getPassword2Label();
            String password2Field = !pass2Label.isEmpty() ? pass2Label : password2Hint;
            Intent launchIntent = new Intent(context, AuthenticationActivity.class);
            launchIntent.putExtra("CONNECTION_OBJECT", manager.connection);
            launchIntent.putExtra("USERNAME_FIELD_NAME", usernameField);
            launchIntent.putExtra("PASSWORD_FIELD_NAME", passwordField);
            launchIntent.putExtra("PASSWORD2_FIELD_NAME", password2Field);
            manager.uiCallbacks.startAuthActivity(launchIntent);
        }

        private void applyNacErrorLabels(ClassicAuthRequirements m)
        {
            // Each gateway label, or its default string when empty, fills one dialog text: 4017
            // the NAC error text for -5, 4018 the non-compliant text for -7 and 4019 the enroll
            // text for -6, as ErrorDialogConfig reads them.
            LangResourceValues labels = m.getLangResourceValues();
            String first = labels.getNacErrorMsgLabel4017();
            if (first.isEmpty())
            {
                first = context.getString(R.string.defaultnacerrormsglabel4017);
            }
            manager.connection.setNacErrorMessage(first);
            String second = labels.getNacErrorMsgLabel4018();
            if (second.isEmpty())
            {
                second = context.getString(R.string.defaultnacerrormsglabel4018);
            }
            manager.connection.setNacNonCompliantMessage(second);
            String third = labels.getNacErrorMsgLabel4019();
            if (third.isEmpty())
            {
                third = context.getString(R.string.defaultnacerrormsglabel4019);
            }
            manager.connection.setEnrollMessage(third);
        }


        private void saveCertAuthOption(String userName)
        {
            // The argument is the profile description and is used only in the log. Only user
            // profiles change: without an auth alias the option becomes "Disabled"; with one,
            // CertChainFetchTask stores the alias and its certificate common name.
            CtxLog.Trace("CtxVpnManager", "cert auth enabled for " + userName);
            if (manager.profile instanceof SharedPreferences)
            {
                SharedPreferences.Editor editor = ((SharedPreferences) manager.profile).edit();
                String keyAlias = HttpClientHolder.getInstance().getAuthName();
                if (keyAlias == null)
                {
                    editor.putString("spCertAlias", "");
                    editor.putString("spCertOption", "Disabled");
                    editor.apply();
                }
                else
                {
                    new CertChainFetchTask(context, editor, keyAlias).execute();
                }
            }
        }
    }

    private interface KeyAccessCallback
    {
        /**
         * Result of KeyAccessCheckTask, with the profile object passed through unchanged.
         */
        void onKeyAccessResult(boolean keyAllowed, Object keySource);
    }
}
