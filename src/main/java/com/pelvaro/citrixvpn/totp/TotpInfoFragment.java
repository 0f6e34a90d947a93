/*
 * Shows the stored TOTP tokens in a RecyclerView and handles adding, replacing, renaming, deleting
 * and push-registering them. startAddToken either launches the barcode scanner (request code 3) or
 * the AddTotp screen (request code 4), and onActivityResult sends each result to a handler.
 * Scanned codes go through processBarcode, which sorts them into a new token, a duplicate (replace
 * dialog) or a removal request. Push-enabled tokens go through registerPushToken, whose
 * asynchronous PushTagFetcher callbacks end in onPushRegistrationResult, where the token is saved
 * to TotpRegistry and mirrored into the adapter. contextRef is set in onAttach and adapter in
 * onCreateView, and most handlers stop early once contextRef has been cleared in onDetach.
 */
package com.pelvaro.citrixvpn.totp;

import app.cert.PinningTrustManager;
import app.util.VpnUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.VpnConnectionsFragment;
import com.pelvaro.citrixvpn.MainActivity;
import com.pelvaro.citrixvpn.qrcode.BarcodeCaptureActivity;
import com.pelvaro.worx.sdk.CtxLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

/**
 * Implements PromptListener so that PinningTrustManager can ask the user about an unknown server
 * certificate while a push registration fetch is running.
 */
public class TotpInfoFragment extends BaseHiltFragment implements PinningTrustManager.PromptListener {
    private static final String TAG = TotpInfoFragment.class.getSimpleName();
    /**
     * Host activity, cast in onAttach and set back to null in onDetach; it is also handed to the
     * adapter in onCreateView.
     */
    private Listener listener;

    /**
     * Only created when the inflated root is a RecyclerView; every add, replace and remove in the
     * registry is mirrored into it by hand.
     */
    private TotpTokenAdapter adapter;
    /**
     * Raw WeakReference to the attached context, cast to Context at each use; a null get() is the
     * signal that the fragment has been detached.
     */
    private WeakReference contextRef;
    /**
     * Created lazily by ensureProgressDialog, which only processBarcode calls; showProgress does
     * nothing until then.
     */
    private ProgressDialog progressDialog = null;

    public TotpInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so no Bundle is attached to the fragment.
     */
    public static TotpInfoFragment newInstance() {
        TotpInfoFragment fragment = new TotpInfoFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is expected to have a RecyclerView as its root; with any other root the
        // adapter stays null.
        View view = inflater.inflate(R.layout.fragment_totpinfo_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The list is built from the registry contents at view-creation time. listener is
            // already set here because onAttach runs before onCreateView in the fragment
            // lifecycle.
            adapter = new TotpTokenAdapter(TotpRegistry.getAll(), listener);
            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // After this, handlers that check contextRef.get() ignore results that arrive late, such
        // as push registration callbacks.
        contextRef.clear();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        contextRef = new WeakReference<>(context);

        // The host must implement Listener; any other host fails at attach time with a
        // RuntimeException.
        if (context instanceof Listener) {
            listener = (Listener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 3 comes from launchBarcodeScanner and 4 from startActivityForIntent. For
        // the scanner, a result code of 0 is passed on to handleBarcodeResult and any other code
        // shows the barcode failure message.
        if (requestCode == 3) {
            if (resultCode == 0) {
                handleBarcodeResult(intent);
            } else {
                CtxLog.Debug(TAG, "No barcode captured");
                showMessage(R.string.barcode_failure);
            }
        } else if (requestCode == 4) {
            handleActivityResult(resultCode, intent);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Create link between push enabled service host and this client device
     *
     * @param token Info parsed from QR code
     * @param replace Replace existing link if true or register a new device
     * @param deleteOnSuccess If true token will be removed when the call results in success
     */
    private void registerPushToken(final TotpInfo token, final boolean replace, final boolean deleteOnSuccess) {
        CtxLog.Info(TAG, "New token is push enabled, requesting push registration");
        // Untrusted server certificates met during the fetch are routed to promptUser.
        // onPushRegistrationResult clears this again.
        PinningTrustManager.getInstance().setPromptListener(this);

        // Collects whatever the fetch callbacks report. pushHandle is set to the token label so
        // that the failure log in onPushRegistrationResult can name the token.
        final PushTagFetcher.PushTagResult result = new PushTagFetcher.PushTagResult();
        result.pushHandle = token.getLabel();

        // With an empty server no fetch starts and no progress is shown. The prompt listener
        // installed above is removed again, and the token is neither saved nor listed.
        if(!TextUtils.isEmpty(token.getServer())) {
            // Every caller is reached from processBarcode, which has already run
            // ensureProgressDialog, so the dialog exists by this point.
            showProgress(); //Let user know we are doing something in the background
            new PushTagFetcher(
                (Context)contextRef.get(),
                token.getServer(),
                token.getPushCode(),
                new PushTagFetcher.PushTagCallback() {
                    @Override
                    public void onError(RuntimeException e) {
                        // success stays false and pushError is set, so onPushRegistrationResult
                        // shows an error dialog and saves nothing.
                        result.pushError = e;
                        onPushRegistrationResult(token, result, replace, deleteOnSuccess);
                    }

                    @Override
                    public void onSuccess(String secret, String endpoint, String pushCode, String pushTag) {
                        result.pushEndpoint = endpoint;
                        result.pushCode = pushCode;
                        result.pushTag = pushTag;

                        // Only a non-empty push tag counts as success; an empty tag leaves success
                        // false with no pushError.
                        if(!TextUtils.isEmpty(pushTag)) {
                            result.success = true;
                        } else {
                            CtxLog.Debug(TAG, "Non push enabled QR code scanned");
                        }

                        result.pushSecret = secret;
                        onPushRegistrationResult(token, result, replace, deleteOnSuccess);

                        // This runs after result handling only when deleteOnSuccess is set and
                        // the removal succeeded while the fragment is still attached.
                        if (deleteOnSuccess && result.success && contextRef.get() != null) {
                            deleteToken(token.getLabel());
                        }
                    }
                }).execute();
        } else {
            CtxLog.Error(TAG, "Push enabled token scanned but server FQDN is empty. Should not happen!");
            PinningTrustManager.getInstance().clearPromptListener();
        }
    }

    /**
     * Allow the user to accept or reject an untrusted server certificate.
     *
     * @param chain    Server certificate chain
     * @param response Response action or user response
     */
    @Override
    public void promptUser(final X509Certificate[] chain, final PinningTrustManager.UserResponse response) {
        // Without an activity no dialog can be shown, so the certificate is rejected at once
        // through the response.
        final Activity activity = getActivity();
        if (activity == null) {
            CtxLog.Warning(TAG, "Activity has disappeared, can't show unknown server cert accept dialog");
            response.onResponse(false);
            return;
        }

        // The trust manager may call this off the main thread. runOnUiThread posts the dialog
        // there, or runs it directly if it is already on the main thread.
        activity.runOnUiThread(() -> acceptCertificate(activity, chain, response));
    }

    /**
     * Shows only chain[0], which in TLS order is the server's own certificate. A finishing
     * activity gets an immediate rejection instead of a dialog.
     */
    private static void acceptCertificate(Activity activity, X509Certificate[] chain, PinningTrustManager.UserResponse response) {
        if (!activity.isFinishing()) {
            VpnUtils.showCertificateDialog(chain[0], response, activity);
        } else {
            response.onResponse(false);
        }
    }

    private void startActivityForIntent(Intent intent) {
        // Request code 4 sends every AddTotp result to handleActivityResult.
        startActivityForResult(intent, 4);
    }

    /**
     * token is a label. Profile creation is opt-in through the AutoCreateVpnProfileOnTokenAdd flag
     * in the private VPN_METADATA preferences, which defaults to false. When enabled, and the
     * registered token has a server with no existing profile, the server and account are passed to
     * the listener's onTokenRenamed.
     */
    private void maybeCreateVpnProfile(String token) {
        SharedPreferences prefs = ((Context)contextRef.get()).getSharedPreferences("VPN_METADATA", Context.MODE_PRIVATE);
        boolean autoCreateVpnProfile = prefs.getBoolean("AutoCreateVpnProfileOnTokenAdd", false);

        if (!autoCreateVpnProfile) {
            CtxLog.Debug(TAG, "skipping auto profile creation after token add");
            return;
        }

        // A token that is not in the registry yet, or the empty handle used for removals, finds
        // nothing here, and the method then does nothing.
        TotpInfo totpInfo = TotpRegistry.findById(token);

        if (totpInfo != null) {
            String server = totpInfo.getServer();
            if ((!TextUtils.isEmpty(server)) && (!VpnConnectionsFragment.profileExists(server))) {
                listener.onTokenRenamed(server, totpInfo.getAccount());
            }
        }
    }

    /**
     * Returns true only when Play Services report SUCCESS. A user-resolvable problem shows the
     * library's error dialog with request code 9000, and any other problem shows a not-supported
     * message. Either way the caller stops, so scanning needs another tap after the user resolves
     * the problem.
     */
    private boolean checkPlayServices(Activity activity) {
        final GoogleApiAvailability playServicesChecker = GoogleApiAvailability.getInstance();
        int playAvailabilityCode = playServicesChecker.isGooglePlayServicesAvailable(activity.getApplicationContext());

        if (playAvailabilityCode != ConnectionResult.SUCCESS) {
            if (playServicesChecker.isUserResolvableError(playAvailabilityCode)) {
                Dialog errorDialog = playServicesChecker.getErrorDialog(activity,
                    playAvailabilityCode,
                    9000,
                    (DialogInterface dialog) -> onPlayServicesUpdateCancelled(dialog));
                errorDialog.getContext().setTheme(R.style.AppToolbarDialog);
                errorDialog.show();
            } else {
                CtxLog.Info(TAG, "This device is not supported by Google Play Services.");
                showMessage(R.string.google_play_services_not_supported);
            }

            return false;
        }

        return true;
    }

    private void onPlayServicesUpdateCancelled(DialogInterface dialog) {
        CtxLog.Info(TAG, "User cancelled Google Play Services update");
        showMessage(R.string.google_play_services_required);
    }

    private void launchBarcodeScanner(Context context) {
        Intent intent = new Intent(context, BarcodeCaptureActivity.class);
        // Extras for the capture activity: autofocus on, flash off.
        intent.putExtra("AutoFocus", true);
        intent.putExtra("UseFlash", false);
        startActivityForResult(intent, 3);
    }

    /**
     * Opens AddTotp in edit mode for the given token id. Its result comes back through request
     * code 4 and the result-code table in handleActivityResult.
     */
    public void openTokenEdit(Context context, String token) {
        Intent intent = new Intent(context, AddTotp.class);
        intent.putExtra("tokenId", token);
        intent.putExtra("operation", "edit");
        startActivityForIntent(intent);
    }

    /**
     * A null intent or barcode is only logged and the user sees nothing. A null handle from
     * processBarcode means the parse failed or the removal target was unknown, and produces the
     * error toast with the raw value. A non-null handle, including the empty removal handle, goes
     * on to profile creation.
     */
    private void handleBarcodeResult(Intent data) {
        if (data == null) {
            CtxLog.Warning(TAG, "No barcode captured, intent data is null");
            return;
        }

        Barcode barcode = data.<Barcode>getParcelableExtra("Barcode");
        if (barcode == null) {
            CtxLog.Warning(TAG, "Null barcode information");
            return;
        }

        try {
            String pushHandle = processBarcode(barcode);

            if(pushHandle != null) {
                maybeCreateVpnProfile(
                    pushHandle);
            } else {
                CtxLog.Warning(TAG,
                    "Bad barcode read, invalid data, could not create token");
                showErrorMessage(
                    getString(R.string.barcode_error,
                        barcode.rawValue));
            }
        } catch (Exception e) {
            CtxLog.ErrorWithException(TAG, "Exception while processing barcode data", e);
        }
    }

    /**
     * Does nothing when detached, so messages raised after detach are lost.
     */
    private void showMessage(int resId) {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            VpnUtils.showMessage(activity, resId);
        }
    }

    /**
     * Posts a short toast through the UI thread, so callbacks on other threads can use it.
     */
    private void showErrorMessage(String message) {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            VpnUtils.showMessageOnUiThread(activity, message, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Used for manual adds. An existing token without push support can be overwritten after Save.
     * A push-enabled one is never replaced from here and only gets an OK that reports the token as
     * not saved. The dialog is not cancelable, so one of the buttons must be pressed.
     */
    private void showDuplicateTokenDialog(String id, TotpInfo totpInfo, TotpInfo totpInfoOld) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
            new ContextThemeWrapper(requireContext(), R.style.AppToolbarDialog));
        builder.setTitle(R.string.app_name).setCancelable(false);
        if (!totpInfoOld.isPushEnabled()) {
        builder.setMessage(R.string.token_name_already_exists)
            .setNegativeButton(R.string.btnCancel,
                (DialogInterface dialog, int which) -> onDuplicateCancelled(dialog, which))
            .setPositiveButton(R.string.btnSave,
                (DialogInterface dialog, int which) -> onDuplicateReplaceConfirmed(id, totpInfo, dialog, which));
    } else {
        builder.setMessage(R.string.token_already_exists_cant_replace)
            .setPositiveButton(android.R.string.ok,
                (DialogInterface dialog, int which) -> onCancelSaveDialog(dialog, which));
        CtxLog.Warning(TAG, "Not replacing push enabled token from manual add");
    }
    builder.create().show();
    }

    /**
     * Used for scanned duplicates. The label is captured here so that onReplaceConfirmed replaces
     * the same adapter row it would show.
     */
    private void showReplaceDialog(TotpInfo token) {
        final String name = token.getLabel();
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
            new ContextThemeWrapper(requireContext(), R.style.AppToolbarDialog));

        builder.setTitle(R.string.app_name)
            .setCancelable(false)
            .setMessage(R.string.token_name_already_exists)
            .setNegativeButton(R.string.btnCancel,
                (DialogInterface dialog, int which) -> onReplaceCancelled(dialog, which))
            .setPositiveButton(R.string.btnSave,
                (DialogInterface dialog, int which) -> onReplaceConfirmed(name, token, dialog, which))
            .create()
            .show();
    }

    /**
     * Does nothing when detached. For a scan, an insecure device is handed to the listener
     * instead, and a failed Play Services check stops the scan. A manual add opens AddTotp with no
     * extras, and its result returns with request code 4.
     */
    public void startAddToken(Context context, boolean scanQrCode) {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            CtxLog.Info(TAG, "Activity is not attached to the fragment, skipping");
            return;
        }

        if (scanQrCode) {
            CtxLog.Trace(TAG, "scan QR code request");
            if (!VpnUtils.isDeviceSecure()) {
                listener.onAddTokenRequested();
                return;
            }

            if (!checkPlayServices(activity)) {
                return;
            }

            launchBarcodeScanner(context);
        } else {
            Intent intent = new Intent(context, AddTotp.class);
            startActivityForIntent(intent);
        }
    }

    /**
     * Result codes: 0 means not saved, 1001 adds tokenId and tokenSecret, 1003 renames origTokenId
     * to tokenId, 1002 deletes tokenId, and 1004 carries a barcode from AddTotp. Each branch reads
     * its values from the returned intent's extras.
     */
    private void handleActivityResult(int resultCode, Intent data) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            CtxLog.Warning(TAG, "Activity has disappeared, can't process activity results");
            return;
        }

        if (contextRef.get() == null) {
            CtxLog.Warning(TAG, "Activity is not attached, can't process activity results");
            return;
        }

        // Assumes the host activity is a MainActivity, since showMessageDialog is only reached
        // through that cast.
        if (resultCode == 0) {
            ((MainActivity) activity).showMessageDialog(R.string.token_not_saved);
        } else if (resultCode == 1001) {
            addToken(
                    data.getStringExtra("tokenId"),
                    data.getStringExtra("tokenSecret")
            );
        } else if (resultCode == 1003) {
            renameToken(
                    data.getStringExtra("origTokenId"),
                    data.getStringExtra("tokenId")
            );
        } else if (resultCode == 1002) {
            deleteToken(
                    data.getStringExtra("tokenId"));
        } else if (resultCode == 1004) {
            processBarcodeIntent(data);
        } else {
            CtxLog.Warning(TAG, "Unknown result from AddTotp activity");
        }
    }


    //Called when a new token is added manually
    private void addToken(String name, String secret) {
        CtxLog.Debug(TAG, "Adding new token: " + name);

        // Either value empty ends the add with a log entry only; the user sees no message.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(secret)) {
            CtxLog.Error(TAG, "Empty token id or secret provided");
            return;
        }

        byte[] secretBytes = secret.getBytes(StandardCharsets.US_ASCII);

        try {
            // The secret is encrypted before it goes into the builder, so the token built, saved
            // and registered here holds only encSecret.
            String encSecret = VpnUtils.encrypt((Context)contextRef.get(), secretBytes);
            TotpInfo newTokenInfo = new TotpInfo.Builder(encSecret)
                .setAccount(name)
                .build();
            // The duplicate lookup uses getLabel() of the built token, while the adapter row below
            // is added under the raw name.
            TotpInfo existingTokenInfo = TotpRegistry.findById(newTokenInfo.getLabel());

            // New token: the count is raised, the token is persisted, then registered in memory,
            // then shown in the list.
            if (existingTokenInfo == null) {
                TotpRegistry.incrementTokenCount((Context)contextRef.get());
                TotpRegistry.saveToken((Context)contextRef.get(), newTokenInfo);
                TotpRegistry.register(newTokenInfo);
                adapter.addToken(name);
            } else {
                // Nothing is saved until the user confirms in the dialog.
                showDuplicateTokenDialog(name, newTokenInfo, existingTokenInfo);
            }
        } catch (Exception e) {
            // Encryption or storage failures are only logged; the list and the registry are left
            // as they were before the failure.
            CtxLog.ErrorWithException(TAG, "Failed to save TOTP token", e);
        }
    }

    private void onCancelSaveDialog(DialogInterface dialog, int which) {
        showMessage(R.string.token_not_saved);
    }

    private void onDuplicateCancelled(DialogInterface dialog, int which) {
        CtxLog.Info(TAG, "User cancelled token replace");
        showMessage(R.string.token_not_saved);
    }

    //Called when a duplicate token is added manually and user chooses to proceed
    private void onDuplicateReplaceConfirmed(String name, TotpInfo newTokenInfo, DialogInterface dialog, int which) {
        CtxLog.Info(TAG, "Replacing existing token: " + name);

        TotpRegistry.saveToken((Context)contextRef.get(), newTokenInfo);
        TotpRegistry.register(newTokenInfo);
        adapter.replaceToken(name, name);
        showMessage(R.string.token_replaced);
    }



    private void onReplaceCancelled(DialogInterface dialog, int which) {
        CtxLog.Info(TAG, "User cancelled token replace");
        showMessage(R.string.token_not_saved);
    }

    /**
     * A token with a push code is registered again with replace=true, so onPushRegistrationResult
     * replaces the row instead of adding one. Any other token is saved and replaced directly.
     */
    private void onReplaceConfirmed(String name, TotpInfo token, DialogInterface dialog, int which) {
        CtxLog.Info(TAG, "Replacing existing token: " + name);

        //In the case where there is already an existing token, we will replace
        if(!TextUtils.isEmpty(token.getPushCode()) ) {
            registerPushToken(token, true, false);
        } else {
            CtxLog.Info(TAG, "Non push enabled QR code scanned");

            TotpRegistry.saveToken((Context)contextRef.get(), token);
            TotpRegistry.register(token);
            adapter.replaceToken(name, name);
            showMessage(R.string.token_replaced);
        }
    }

    //Called when push has successfully registered or failed
    private void onPushRegistrationResult(TotpInfo token,
                                          PushTagFetcher.PushTagResult result,
                                          boolean replace,
                                          boolean deleteOnSuccess) {
        // Runs before the attach check, so the progress dialog and the prompt listener are cleaned
        // up even when the result arrives after detach.
        dismissProgress();
        PinningTrustManager.getInstance().clearPromptListener();

        if (contextRef.get() == null) {
            CtxLog.Warning(TAG, "Activity is not attached, can't process push registration result");
            return;
        }

        // A failure with an exception shows an error and saves nothing. A failure without one,
        // such as an empty push tag, falls through and saves the token without push parameters,
        // unless it is a removal request, which shows an error and saves nothing.
        if(!result.success) {
            CtxLog.WarningWithException(TAG, "Push information not received for token " + result.pushHandle, result.pushError);
            if(result.pushError != null) {
                // Logs the innermost cause if there is one, otherwise the exception itself.
                Throwable cause = result.pushError.getCause();
                cause = cause == null ? result.pushError: cause;
                CtxLog.Error(TAG, cause.getLocalizedMessage());
                showErrorDialog(getString(R.string.push_registration_failed));
                return;
            }
            if (deleteOnSuccess) {
                showErrorDialog(getString(R.string.push_registration_failed));
                return;
            }
        } else {
            //Save enrolment info while successful
            CtxLog.Debug(TAG, "Saving push tag information...");
            // The push parameters are set on the token before the removal check, but a removal
            // returns below without saving it.
            token.setPushParams(result.pushEndpoint, result.pushCode, result.pushTag);

            // A removal saves nothing here; the registerPushToken success callback deletes the
            // token after this returns.
            if (deleteOnSuccess) {
                showMessage(R.string.push_deletion_success);
                return;
            } else {
                showMessage(R.string.push_registration_success);
            }
        }

        // Reached for a successful registration or replacement, and for a failure without an
        // exception that is not a removal; in that case the token is saved without push
        // parameters.
        TotpRegistry.saveToken((Context)contextRef.get(), token);
        TotpRegistry.register(token);
        if (replace) {
            adapter.replaceToken(
                token.getLabel(),
                token.getLabel());

            // On success the registration message has already been shown, so the replaced message
            // appears only when push registration failed.
            if(!result.success) {
                showMessage(R.string.token_replaced);
            }
        } else {
            adapter.addToken(token.getLabel());
        }
    }

    /**
     * Removes the token through TotpRegistration first, then drops its row from the list.
     */
    private void deleteToken(String tokenId) {
        TotpRegistration.removeToken((Context)contextRef.get(), tokenId);
        adapter.removeToken(tokenId);
    }

    private void showErrorDialog(String message) {
        // Uses the platform AlertDialog with the app dialog style; its only button closes it
        // without any other action.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AppToolbarDialog));
        builder.setTitle(R.string.app_name);
        builder.setNegativeButton(android.R.string.ok, null);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }

    /**
     * Built once and reused; it is indeterminate and not cancelable, so only dismissProgress
     * closes it. It is tied to the activity present when it was first created.
     */
    private void ensureProgressDialog() {
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            progressDialog.setTitle(R.string.app_name);
            progressDialog.setMessage(getString(R.string.connectionPDMessage));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
    }

    private void showProgress() {
        if(progressDialog != null) {
            final FragmentActivity activity = getActivity();
            // Skips showing when the activity is missing or finishing, since a dialog cannot be
            // shown for such an activity.
            if (activity != null && !activity.isFinishing()) {
                progressDialog.show();
            }
        }
    }

    private void dismissProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Requires both ids. An unknown original id does nothing. Otherwise the old entry is removed,
     * then a copy under the new name is saved, registered and swapped into the list. The list uses
     * the copy's label, which may differ from newTokenId.
     */
    private void renameToken(String origTokenId, String newTokenId) {
        CtxLog.Debug(TAG, "Updating token name: " + origTokenId + " -> " + newTokenId);
        if (TextUtils.isEmpty(origTokenId) || TextUtils.isEmpty(newTokenId)) {
            CtxLog.Error(TAG, "Empty original token id or new token id");
            return;
        }
        TotpInfo origTokenInfo = TotpRegistry.findById(origTokenId);

        if (origTokenInfo != null) {
            TotpRegistration.removeToken((Context)contextRef.get(), origTokenId);
            TotpInfo newTokenInfo = copyTokenWithName(origTokenInfo, newTokenId);
            TotpRegistry.saveToken((Context)contextRef.get(), newTokenInfo);
            TotpRegistry.register(newTokenInfo);
            adapter.replaceToken(origTokenId, newTokenInfo.getLabel());
        }
    }

    /**
     * Copies type, issuer, server, digits, period and algorithm, and passes the stored secret
     * as-is. Push parameters are copied only for push-enabled tokens, while the registration id is
     * always copied.
     */
    private TotpInfo copyTokenWithName(TotpInfo origTokenInfo, String newTokenId) {
        String deviceName = origTokenInfo.getDeviceName();

        TotpInfo.Builder builder = new TotpInfo.Builder(origTokenInfo.getSecret())
            .setType(origTokenInfo.getType())
            .setIssuer(origTokenInfo.getIssuer())
            .setServer(origTokenInfo.getServer())
            .setDigits(origTokenInfo.getDigits())
            .setPeriod(origTokenInfo.getPeriod())
            .setAlgorithm(origTokenInfo.getAlgorithm());

        // When a device name is present, the new name is stored URL-encoded as the device name
        if (!TextUtils.isEmpty(deviceName)) {
            try {
                // For example, "Work Phone" becomes "Work+Phone". If encoding fails, the name is
                // used unencoded.
                newTokenId = URLEncoder.encode(newTokenId, TotpInfo.ENCODING_UTF8);
            } catch (Exception e) {
                CtxLog.ErrorWithException(TAG, "Failed to URL encode token name, using as is", e);
            }

            builder.setDeviceName(newTokenId)
                .setAccount(origTokenInfo.getAccount());
        } else {
            // With no device name, the new name becomes the account.
            builder.setAccount(newTokenId);
        }

        if (origTokenInfo.isPushEnabled()) {
            builder.setPushParams(origTokenInfo.getPushNamespace(),
                origTokenInfo.getPushHub(),
                origTokenInfo.getPushTag());
        }

        TotpInfo newTokenInfo = builder.build();
        newTokenInfo.setRegistrationId(origTokenInfo.getPushRegistrationId());
        return newTokenInfo;
    }

    //Called when a new token is scanned
    private String processBarcode(Barcode barcode) {
        String pushHandle = null;
        // The raw value is passed through maskData twice, once for "secret=" and once for "code=",
        // before it is logged.
        CtxLog.Verbose(TAG, "Barcode read: " + VpnUtils.maskData(
            VpnUtils.maskData(barcode.rawValue, "secret="),
            "code="));
        // Must happen before registerPushToken, whose showProgress only shows a dialog that
        // already exists.
        ensureProgressDialog();

        try {
            // Parses the raw QR text; an IOException is caught below and leaves pushHandle null.
            TotpInfo token = TotpRegistration.loadToken(
                    new ContextWrapper(getActivity()),
                    barcode.rawValue);

            // A decrypted secret equal to this fixed marker string makes the scan a removal
            // request, handled with deleteOnSuccess=true.
            if(new String(token.getDecryptedSecret(
                getActivity()), StandardCharsets.US_ASCII
                ).equals("DUMMYCODEFORREMV")) {
                TotpInfo origTokenInfo = TotpRegistry.findById(token.getLabel());

                if (origTokenInfo != null) {
                    // A valid removal: an empty handle avoids the bad-barcode error and offers no connection.
                    pushHandle = "";
                    registerPushToken(token, false, true);
                }
            } else {
                pushHandle = token.getLabel();
                // Only labels that are not yet registered are added; a registered label goes to
                // the replace dialog.
                if(TotpRegistry.findById(pushHandle) == null) {
                    //Not a duplicate scan
                    if(!TextUtils.isEmpty(token.getPushCode())) {
                        registerPushToken(token, false, false);
                    } else {
                        CtxLog.Info(TAG, "Non push enabled QR code scanned");
                        TotpRegistry.saveToken((Context)contextRef.get(), token);
                        TotpRegistry.register(token);
                        adapter.addToken(pushHandle);
                    }
                } else {
                    CtxLog.Debug(TAG, "User scanned duplicate token");
                    showReplaceDialog(token);
                }
            }
        } catch (IOException e) {
            CtxLog.ErrorWithException(TAG, "Exception while parsing barcode", e);
        }

        return pushHandle;
    }

    /**
     * Handles barcodes returned by AddTotp (result code 1004). The returned handle is ignored
     * here, so no profile creation and no bad-barcode message follow.
     */
    private void processBarcodeIntent(Intent data) {
        if (data == null) {
            CtxLog.Warning(TAG, "No barcode captured, intent data is null");
            return;
        }

        Barcode barcode = data.<Barcode>getParcelableExtra("Barcode");
        if (barcode == null) {
            CtxLog.Warning(TAG, "Null barcode information");
            return;
        }

        try {
            processBarcode(barcode);
        } catch (Exception e) {
            CtxLog.ErrorWithException(TAG, "Exception while processing barcode data", e);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface Listener {
        /**
         * Called here when QR scanning is requested on a device that VpnUtils does not report as
         * secure.
         */
        void onAddTokenRequested();
        void onTokenEdited(TotpInfo token);
        /**
         * Called here by maybeCreateVpnProfile with the server and the account.
         */
        void onTokenRenamed(String tokenId, String tokenName);
        void onTokenDeleted(String tokenId);
        void onTokenPositionChanged(int position);
    }
}
