/*
 * Turns an incoming intent into a one-time code sent to a server. The constructor reads the target
 * URL, OTP type, push tag, code, code length and display message from string extras. A caller then
 * runs prepareNotification, which prepares a device credential confirmation for the "totp" type,
 * and then launchPendingIntent, which either launches that confirmation or calls sendCode at once.
 * sendCode computes a TOTP from the registered secret or uses the code extra as it is, installs a
 * certificate prompt listener on the shared PinningTrustManager and starts a TotpSendTask.
 * onSendResult reports the outcome and removes the listener.
 */
package com.pelvaro.citrixvpn.totp;

import app.cert.PinningTrustManager;
import app.util.VpnUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.AppHolder;
import com.pelvaro.worx.sdk.CtxLog;

import java.lang.ref.WeakReference;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Extracts parameters from an intent and provides methods to send a generated
 * OTP to a registered server.
 */
public final class TotpIntentHandler {

    /**
     * Shared HostExtractor that the constructor uses to put the target's host into the default
     * message.
     */
    public static final HostExtractor Companion = new HostExtractor();

    /**
     * Helper class to extract hostname from URL.
     */
    public static final class HostExtractor {

        private HostExtractor() {
        }

        public static final String extractHost(HostExtractor extractor, String url) {
            return extractor.parseHost(url);
        }

        private String parseHost(String url) {
            return Uri.parse(url).getHost();
        }
    }

    /**
     * Exception stops processing of lookup operation for token.
     */
    private static final class TotpLookupException extends Exception {

        public TotpLookupException(String message) {
            super(message);
        }
    }

    public static final int MAX_ATTEMPTS = 8;

    private static final String TAG = TotpIntentHandler.class.getSimpleName();
    private final String action;
    private final String target;
    private final String context;
    private final String tag;
    private final String type;
    private final String code;
    /**
     * Number of digits for generated TOTP codes; 6 when the "length" extra is missing.
     */
    private final int codeLength;
    private final Context appContext;
    private String message;

    // Device credential confirmation intent, set when the OTP type is totp
    private Intent pendingIntent;
    /**
     * Used to answer certificate prompts with a rejection off the thread that asked.
     */
    private final ExecutorService executor;

    /**
     * Parses the intent and attempts to extract parameters.
     */
    public TotpIntentHandler(Context appContext, Intent intent) {
        super();

        this.appContext = appContext;
        this.executor = Executors.newCachedThreadPool();

        action = intent.getAction();
        target = intent.getStringExtra("target"); // URL to send OTP to
        context = intent.getStringExtra("context");
        tag = intent.getStringExtra("tag"); // Push token from server
        type = intent.getStringExtra("type"); // Type of OTP to send, eg: totp
        code = intent.getStringExtra("code");
        String length = intent.getStringExtra("length");
        // A non-numeric "length" extra makes Integer.parseInt throw out of the constructor.
        codeLength = length != null ? Integer.parseInt(length) : 6;

        String msg = intent.getStringExtra("message");

        // A default message is built only when the "message" extra is null or blank. An empty
        // target or type is logged but does not stop it, and a null target is passed to the host
        // extractor as "<null>".
        if ((msg == null || StringsKt.isBlank(msg))) {
            if (TextUtils.isEmpty(target) || TextUtils.isEmpty(type)) {
                CtxLog.Error(TAG, "Server to respond to and/or OTP type is empty, " +
                        "server: " + target + ", type: " + type + ". Skipping notification.");
            }
            String host = HostExtractor.extractHost(Companion, (target == null ? "<null>" : target));
            msg = MessageFormat.format(appContext.getString(R.string.totp_server_message), host);
        }

        message = msg;
    }

    /**
     * Dialogs must be shown on the UI thread, so the prompt is posted there from whichever thread
     * the trust manager called in on.
     */
    private void showCertPrompt(X509Certificate[] certChain, PinningTrustManager.UserResponse callback, Activity ctx) {
        ctx.runOnUiThread(() -> promptForCertificate(ctx, certChain, callback));
    }

    private static final void promptForCertificate(Activity ctx, X509Certificate[] certChain, PinningTrustManager.UserResponse callback) {
        // Checked again after the post because the activity may have begun finishing in between; a
        // finishing activity gets an immediate rejection. Only the first certificate of the chain
        // is shown.
        if (!ctx.isFinishing()) {
            VpnUtils.showCertificateDialog(certChain[0], callback, ctx);
        } else {
            callback.onResponse(false);
        }
    }

    /**
     * Called by PinningTrustManager when a certificate that is not in trusted
     * store is encountered. At this point, a prompt might be displayed to the user.
     */
    private PinningTrustManager.PromptListener certCallback(Context ctx) {
        // The returned listener keeps the given context and this handler, and routes every prompt
        // through handleCertRequest.
        return (certChain, callback) -> handleCertRequest(ctx, this, certChain, callback);
    }

    private static final void handleCertRequest(Context ctx, TotpIntentHandler totpIntentHandler, X509Certificate[] certChain, PinningTrustManager.UserResponse callback) {
        // Only an Activity that is not finishing can show the dialog. A finishing activity or any
        // non-Activity context gets a rejection, sent through the executor instead of inside this
        // call.
        if (ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            if (activity.isFinishing()) {
                CtxLog.Info(TotpIntentHandler.TAG, "Activity is finishing, can't prompt user to accept server cert");
                totpIntentHandler.executor.execute(() -> notifyCertRejected(callback));
            } else {
                totpIntentHandler.showCertPrompt(certChain, callback, (Activity) ctx);
            }
        } else {
            CtxLog.Error(TAG, "Can't ask user to accept untrusted cert from background, skipping");
            totpIntentHandler.executor.execute(() -> notifyCertRejectedBackground(callback));
        }
    }

    private static final void notifyCertRejected(PinningTrustManager.UserResponse callback) {
        callback.onResponse(false);
    }

    private static final void notifyCertRejectedBackground(PinningTrustManager.UserResponse callback) {
        callback.onResponse(false);
    }

    public final String getMessage() {
        return message;
    }

    /**
     * Validates and prepares data to be sent to server.
     *
     * @return true if validation passed (ie: caller can proceed with confirmation prompt).
     */
    public final boolean prepareNotification() {
        // Returns false only when target or type is empty; every other path returns true, even
        // when no confirmation intent could be created.
        if ((TextUtils.isEmpty(target) || TextUtils.isEmpty(type))) {
            CtxLog.Error(TAG, "Server to respond to and/or OTP type is empty, " +
                    "server: " + target + ", type: " + type + ". Skipping notification.");
            return false;
        }

        // This local string shadows the context field; it holds the confirm-credentials text that
        // is passed along with the message.
        String context = appContext.getString(R.string.confirm_credentials);
        // Only the "totp" type, compared case-insensitively, asks for device credential
        // confirmation; other types leave pendingIntent null, so launchPendingIntent sends at
        // once.
        if (StringsKt.equals("totp", type, true)) {
            pendingIntent = VpnUtils.createDeviceCredentialIntent(context, message);
            // With no intent, the user is offered the security settings screen, and pendingIntent
            // stays null, so a later launchPendingIntent sends without confirmation.
            if (pendingIntent == null) {
                showSecuritySettingsPrompt(appContext);
            }
        }

        return true;
    }

    private final void showSecuritySettingsPrompt(Context context) {
        String title = context.getString(R.string.enable_security_title);
        String message = context.getString(R.string.enable_security_message);
        new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppToolbarDialog))
                .setTitle(title).setPositiveButton(R.string.ok, (dialog, which) -> openSecuritySettings(context, dialog, which))
                .setNegativeButton(android.R.string.cancel, null).setMessage(message).show();
    }

    /**
     * Dismisses the dialog before starting the system security settings activity from the given
     * context.
     */
    private static final void openSecuritySettings(Context context, DialogInterface dialog, int which) {
        dialog.dismiss();
        context.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }

    public final void launchPendingIntent(androidx.activity.result.ActivityResultLauncher<Intent> launcher) {
        Intent intent = pendingIntent;
        Unit launched = null;
        // When the confirmation is launched, nothing is sent here; sending is left to whoever
        // calls sendCode later.
        if (intent != null) {
            launcher.launch(intent);
            launched = Unit.INSTANCE;
        }

        if (launched == null) {
            sendCode(appContext);
        }
    }

    public final void sendCode(Context context) {
        try {
            String code = this.code;

            // For "totp" the code extra is replaced: the registry entry found by the push tag
            // supplies an encrypted secret, which is decrypted, read as UTF-8 and turned into a
            // TOTP with codeLength digits.
            if (StringsKt.equals("totp", type, true)) {
                TotpInfo totpInfo = TotpRegistry.findByTag(tag);

                if (totpInfo != null) {
                    CtxLog.d(TAG, "Found registered token for tag: " + VpnUtils.maskData(totpInfo.getPushTag(), ""));
                    byte[] decrypted = VpnUtils.decrypt(AppHolder.Companion.getAppContext(), totpInfo.getSecret());
                    String secret = new String(decrypted, Charsets.UTF_8);
                    code = VpnUtils.generateTotp(secret, codeLength, totpInfo);
                } else {
                    // A missing registration is thrown as TotpLookupException so it reaches the
                    // catch below and shows the send-failed message like any other error.
                    throw new TotpLookupException("Could not find registered token, Token may need to be recreated");
                }
            }

            CtxLog.g(TAG, "Trying to send TOTP code to server: " + target);
            WeakReference<Context> ctxRef = new WeakReference<>(context);
            // Installed on the shared trust manager before the task starts, so certificate prompts
            // during the send reach this handler; onSendResult clears it.
            PinningTrustManager.getInstance().setPromptListener(certCallback(context));
            // Argument order matters: the context extra fills TotpSendTask's code parameter, which
            // is sent as the "context" form field, and the local code becomes the otp.
            TotpSendTask task = new TotpSendTask(
                    context,
                    target,
                    this.context,
                    type,
                    code,
                    success -> onSendResult(ctxRef, success));
            task.execute();
        } catch (Exception e) {
            // Any failure before the task starts, including lookup or decryption errors, is
            // logged, and the message is shown only when the context is an Activity.
            CtxLog.k(TAG, "Exception while sending TOTP to server", e);
            Context c = context;
            if (c instanceof Activity) {
                VpnUtils.showMessage((Activity) c, R.string.totp_send_failed);
            }
        }
    }

    private static final void onSendResult(WeakReference<Context> ctxRef, boolean success) {
        // The context is held weakly, so a collected or non-Activity context skips the message,
        // but the prompt listener is still cleared.
        Context ctx = ctxRef.get();
        if (ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            int message = success ? R.string.totp_send_success : R.string.totp_not_sent;
            VpnUtils.showMessage(activity, message);
            // Only a successful send closes the activity; on failure it stays open after showing
            // the not-sent message.
            if (success) {
                activity.finish();
            }
        }

        PinningTrustManager.getInstance().clearPromptListener();
    }
}
