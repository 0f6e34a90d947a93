/*
 * Starts an always-on VPN connection from a broadcast without any user interface. onReceive
 * accepts only the start action, calls goAsync and hands the pending result and the application
 * context to ResolveProfileTask. On a background thread, that task checks the configured default
 * profile and, if it exists, installs NoUiCallbackHandler and VpnServiceCallback on the shared
 * VpnManager before asking it to connect. NoUiCallbackHandler answers each request that would need
 * a screen by declining or ending it, usually posting a notification that opens the main activity
 * with a specific action. VpnServiceCallback only logs tunnel events, and the pending result is
 * finished in onPostExecute once doInBackground returns.
 */
package com.pelvaro.citrixvpn.alwayson;

import app.cert.PinningTrustManager;
import features.FeatureFlags;
import app.vpn.ConnectionStore;
import app.vpn.client.TunnelListener;
import app.util.VpnUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.os.AsyncTask;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.VpnManager;
import com.pelvaro.worx.sdk.CtxLog;

import java.lang.ref.WeakReference;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlwaysOnBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = AlwaysOnBroadcastReceiver.class.getSimpleName();
    /**
     * Compared case-insensitively in onReceive; any other action is logged and dropped without
     * calling goAsync.
     */
    private static final String START_VPN_ACTION = "com.pelvaro.citrixvpn.ALWAYS_ON_VPN_START";

    /**
     * Runs the profile checks off the main thread and holds the broadcast's PendingResult, so the
     * receiver stays alive until onPostExecute finishes it.
     */
    private static class ResolveProfileTask extends AsyncTask<Void, Void, Void> {
        /**
         * Weak, so the task does not keep the context alive; doInBackground stops early if it has
         * been collected.
         */
        private final WeakReference<Context> contextRef;
        private final PendingResult pendingResult;

        /**
         * Reads the context through contextRef, but both callers run after doInBackground has
         * stored it in a local variable, so it is still reachable there; id 109 and the
         * MissingDefaultProfileName action tell the main activity what to show.
         */
        private void showMissingProfileError() {
            // Post a notification so the user can fix the missing default profile.
            Intent intent = VpnUtils.createMainActivityIntent("com.pelvaro.citrixvpn.MissingDefaultProfileName");
            VpnUtils.showNotification(109,
                    contextRef.get().getString(R.string.no_default_vpn_profile), intent, android.R.drawable.ic_dialog_alert);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Finishing tells the system the asynchronous broadcast work is done; the null check
            // only guards against a missing result.
            if (pendingResult != null) {
                pendingResult.finish();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = contextRef.get();
            if (context == null) {
                CtxLog.g(AlwaysOnBroadcastReceiver.getLogTag(),
                        "Application context has been garbage collected, skipping resolveRestrictions()");
                return null;
            }
            // Two checks must pass before connecting: a non-empty default profile name, then a
            // stored profile with that name; either failure posts the same notification and
            // returns without touching VpnManager.
            String profileName = ConnectionStore.getInstance().getDefaultProfileName();
            if (TextUtils.isEmpty(profileName)) {
                CtxLog.Error(AlwaysOnBroadcastReceiver.getLogTag(),
                        "DefaultProfileName is not configured, can't start Always-On VPN");
                showMissingProfileError();
                return null;
            }
            if (ConnectionStore.getInstance().findProfile(profileName) == null) {
                CtxLog.Error(AlwaysOnBroadcastReceiver.getLogTag(), "Can't find default MDM profile: " + profileName);
                showMissingProfileError();
                return null;
            }
            // Callbacks and listener are set before connectAlwaysOn, so prompts and tunnel events
            // raised during the connect reach the no-UI handlers.
            VpnManager.getInstance().setUiCallbacks(new NoUiCallbackHandler(context));
            VpnManager.getInstance().setVpnListener(new VpnServiceCallback());
            VpnManager.getInstance().connectAlwaysOn(profileName, true);
            return null;
        }


        private ResolveProfileTask(PendingResult pendingResult, Context context) {
            this.pendingResult = pendingResult;
            this.contextRef = new WeakReference<Context>(context);
        }

    }

    /**
     * Answers VpnManager's UI requests when no activity is shown: progress and messages are only
     * logged, while requests needing a decision are declined or ended.
     */
    private static class NoUiCallbackHandler implements VpnManager.VpnUiCallbacks {

        /**
         * Static, so it is shared by all handler instances; its two threads deliver the negative
         * certificate and alias answers from another thread rather than inside the request call.
         */
        private static final ExecutorService executor = Executors.newFixedThreadPool(2);

        Context context;

        public NoUiCallbackHandler(Context context) {
            this.context = context;
        }

        private static void denyCertificate(final PinningTrustManager.UserResponse response) {
            response.onResponse(false);
        }

        /**
         * Packs the requested key types, host, port and pre-selected alias into the intent under
         * fixed keys so the main activity can run the selection.
         */
        private void launchCertSelection(final String[] keyTypes, Principal[] issuers, String host, int port, String alias) {
            Intent intent = VpnUtils.createMainActivityIntent("com.pelvaro.citrixvpn.ClientCertSelection");
            intent.putExtra("keyTypes", keyTypes);
            intent.putExtra("host", host);
            intent.putExtra("port", port);
            intent.putExtra("preSelector", alias);
            VpnUtils.showNotification(107,
                    context.getString(R.string.client_certificate_selection_required), intent, android.R.drawable.ic_dialog_info);
        }

        @Override
        public void dismissProgress() {
            // Ignore
            CtxLog.g("NoUiCallbackHandler", "Dismiss progress dialog");
        }

        @Override
        public void requestPhoneStatePermission() {
            // Posts notification 105 before ending the attempt; requestVpnPermission reuses the
            // same message text under id 106.
            CtxLog.Error("NoUiCallbackHandler", "Phone state permission required. Failing");
            Intent intent = VpnUtils.createMainActivityIntent("com.pelvaro.citrixvpn.PhoneStatePermissionRequired");
            VpnUtils.showNotification(105,
                    context.getString(R.string.vpnConnectionSettingsMessage), intent, android.R.drawable.ic_dialog_info);
            // Ends the attempt, so the connect MainActivity starts once the permission is granted is not dropped.
            VpnManager.getInstance().onAuthInfoResult(1112, null);
        }

        @Override
        public void showProgress(String message) {

            // Ignore
            CtxLog.g("NoUiCallbackHandler", "Show progress dialog with message: " + message);
        }

        @Override
        public void showMessage(int message) {
            CtxLog.Info("NoUiCallbackHandler", "Received message to be shown: " + context.getString(message));
        }

        @Override
        public void requestVpnPermission(Intent prepareEstablishVpnIntent, VpnManager.ConfirmCallback confirmCallback) {
            CtxLog.Error("NoUiCallbackHandler", "VPN permission has not been granted in Always-On. Launch activity");
            // Declines at once instead of launching the prepare intent, then posts notification
            // 106 so the permission can be granted from the main activity.
            confirmCallback.onConfirm(false);
            Intent intent = VpnUtils.createMainActivityIntent("com.pelvaro.citrixvpn.VpnPermissionRequired");
            VpnUtils.showNotification(106,
                    context.getString(R.string.vpnConnectionSettingsMessage), intent, android.R.drawable.ic_dialog_info);
        }

        @Override
        public void startAuthActivity(Intent reauthIntent) {
            CtxLog.Error("NoUiCallbackHandler", "User authentication required by Always-On vpn profile, this is not supported yet. Failing");
            // Id 104 is also used by showTransferPrompt and showErrorDialog, each with its own
            // action string.
            VpnUtils.showErrorNotification(104,
                    "com.pelvaro.citrixvpn.UserAuthenticationRequired", context.getString(R.string.user_authentication_not_supported));
            // Ends the attempt as the credentials screen's cancel does, so a later connect is not dropped as a duplicate.
            VpnManager.getInstance().onAuthInfoResult(1112, null);
        }

        @Override
        public void showTransferPrompt(int navActionId, int secureTicketId, VpnManager.ResultCallback callback) {
            // The feature flag alone decides: true lets the transfer proceed with no prompt, false
            // fails it and posts error notification 104.
            if (FeatureFlags.Companion.getInstance().isTransferLoginEnabled()) {
                CtxLog.Info("NoUiCallbackHandler", "Calling the transfer login callback in Always-On mode");
                callback.onResult(true);
            } else {
                CtxLog.Error("NoUiCallbackHandler", "Transfer login is disabled by FF for Always-On. Failing.");
                callback.onResult(false);
                VpnUtils.showErrorNotification(104,
                        "com.pelvaro.citrixvpn.TransferLoginRequired", context.getString(R.string.transfer_login_not_supported));
            }

        }

        @Override
        public void showErrorDialog(int profileId, String errorMessage, int uiStyle,
                                          DialogInterface.OnClickListener okClickListener,
                                          DialogInterface.OnClickListener cancelClickListener) {
            CtxLog.Error("NoUiCallbackHandler", "Authentication error in Always-On, message: " + errorMessage);
            // Run cancel and show error.
            if (cancelClickListener != null) {
                // Takes the cancel path, passing a null dialog and which 0, so the listener must
                // not depend on the dialog argument.
                cancelClickListener.onClick(null, 0);
            }
            VpnUtils.showErrorNotification(104,
                    "com.pelvaro.citrixvpn.AuthenticationError", errorMessage);
        }

        @Override
        public void chooseClientCert(final String[] keyTypes, Principal[] issuers,
                                                 final String host, final int port,
                                                 final String alias, final KeyChainAliasCallback keyChainAliasCallback) {
            CtxLog.Error("NoUiCallbackHandler", "Client certificate select request in Always-On. Need" +
                    " to launch cert alias selector activity");
            launchCertSelection(keyTypes, issuers, host, port, alias);
            // A null alias tells the KeyChainAliasCallback that no certificate was chosen; it is
            // delivered on an executor thread after the notification is posted.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    keyChainAliasCallback.alias(null);

                }
            });
        }

        @Override
        public void confirmServerCertificate(
                final X509Certificate[] certificateChain, final PinningTrustManager.UserResponse response) {
            StringBuilder certInfoBuilder = new StringBuilder();
            // Only the leaf at index 0 is rendered, so the chain must hold at least one
            // certificate or this throws ArrayIndexOutOfBoundsException.
            SslCertificate sslCert = new SslCertificate(certificateChain[0]);
            certInfoBuilder.append(sslCert.toString());
            String certInfo = certInfoBuilder.toString();
            CtxLog.Error("NoUiCallbackHandler", "Unknown or improperly configured server certificate in Always-On. Cert: " +
                    certInfo + "\n\n" + "Denying permission can't display dialog. Posting notification for user to fix. preparing intent");
            String message = context.getString(R.string.certNotTrustedDialogMessage) + "\n\n" +
                    certInfo;
            Intent intent = VpnUtils.createMainActivityIntent("com.pelvaro.citrixvpn.UnknownServerCert");
            // The whole chain travels in the intent under SERVER_CERT_CHAIN as a Serializable
            // extra.
            intent.putExtra("SERVER_CERT_CHAIN", certificateChain);
            CtxLog.g("NoUiCallbackHandler", "Showing notification for server cert accept, certChain: " + Arrays.toString(certificateChain));
            VpnUtils.showNotification(108,
                    message, intent, android.R.drawable.ic_dialog_alert);
            // The certificate is always refused here, on an executor thread, after notification
            // 108 is posted.
            executor.execute(() -> NoUiCallbackHandler.denyCertificate(response));
        }
    }

    /**
     * Tunnel listener for always-on connections; each event is only logged, with no state kept and
     * no further calls made.
     */
    private static class VpnServiceCallback implements TunnelListener {
        private static final String LOG_TAG = "AlwaysOnVpnServiceCallback";

        @Override
        public void onError(int i) {
            CtxLog.Error(LOG_TAG, "Vpn Error message for Always-On.");

        }

        @Override
        public void onDisconnected() {
            CtxLog.g(LOG_TAG, "Always-On VPN fully shutdown");

        }

        @Override
        public void onReset() {
            CtxLog.g(LOG_TAG, "Tunnel stopped message for Always-On");
        }

        @Override
        public void onRestart() {
            CtxLog.Info(LOG_TAG, "Vpn restart requested for Always-On.");
        }

        @Override
        public void onAlwaysOnChanged(boolean isAlwaysOn) {
            CtxLog.g(LOG_TAG, "VPN Always-On status updated.");
        }

        @Override
        public void onRevokedChanged(boolean isAlwaysOn, boolean isRevoked) {
            CtxLog.g(LOG_TAG, "Vpn Disconnected message for Always-On");
            // Only the log text differs: isAlwaysOn picks the message, and isRevoked is logged in
            // both.
            if (isAlwaysOn) {
                CtxLog.Info(LOG_TAG, "Always-On VPN disconnected, isRevoked: " + isRevoked);
            } else {
                CtxLog.Info(LOG_TAG, "VPN is no longer Always-On, isRevoked: " + isRevoked);
            }
        }

        @Override
        public void onShutdown() {
            CtxLog.g(LOG_TAG, "Gateway connectivity lost message for Always-On");
        }

        @Override
        public void onDisconnecting() {
            CtxLog.Info(LOG_TAG, "Vpn Session Timeout message for Always-On.");
        }

        @Override
        public void onConnected(boolean isReconnect) {
            CtxLog.Info(LOG_TAG, "Vpn Established message for Always-On");
        }

        @Override
        public void onConnecting() {
            CtxLog.Info(LOG_TAG, "Vpn Invalid Cookie message for Always-On.");
        }
    }

    /**
     * Holder idiom: the JVM creates the instance once, when getInstance first touches this class.
     */
    private abstract static class InstanceHolder {
        static final AlwaysOnBroadcastReceiver instance = new AlwaysOnBroadcastReceiver();
    }

    /**
     * Package-private so the static nested classes can log under the receiver's tag.
     */
    static String getLogTag() {
        return LOG_TAG;
    }

    public static AlwaysOnBroadcastReceiver getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        if (START_VPN_ACTION.equalsIgnoreCase(intent.getAction())) {
            CtxLog.g(LOG_TAG, "Always-On VPN start message received");
            // goAsync must be called within onReceive; the application context is passed so the
            // task's weak reference points at a long-lived object.
            final PendingResult result = goAsync();
            new ResolveProfileTask(result, c.getApplicationContext()).execute();
        } else {
            CtxLog.Error(LOG_TAG, "Unknown intent received in Always-On receiver");
        }
    }


}
