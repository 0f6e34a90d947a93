package com.pelvaro.citrixvpn;

import app.cookie.ConnectionSettings;
import app.util.VpnUtils;
import app.vpn.VpnProfile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.totp.TotpInfo;
import com.pelvaro.citrixvpn.totp.TotpRegistry;
import com.pelvaro.worx.sdk.CtxLog;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * <h1>Authentication activity</h1>
 * AuthenticationActivity class of authentication page
 *
 * <p>
 * This class contains a default constructor, and an override method onCreate
 * </p>
 *
 */
public class AuthenticationActivity extends BaseCitrixActivity {
	private static final String LOG_TAG = AuthenticationActivity.class.getSimpleName();

	private EditText usernameEdit;
	private EditText passwordEdit;
	private EditText tokenEdit;
	private ConnectionSettings connectionInfo = null;

	// set the authentication mode, by default the authentication mode is pass
	// set it to 2 for dual auth
	private int authMode = 1;

	private TotpInfo totpInfo = null;

	/**
	 * Accepting fills the token field with a placeholder. Denying leaves the token field editable.
	 */
	private void showConsentDialog(String dialogText, String dialogTitle)
	{
		AuthenticationActivity activity = this;

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppToolbarDialog));
		builder.setTitle(dialogTitle)
				.setPositiveButton(R.string.agreeDialog, (dialog, which) -> activity.onConsentAccepted(dialog, which))//Set OK button handler
				.setNegativeButton(R.string.deny, null).setMessage(dialogText).show();
	}

	/**
	 * password1 is added only in mode 2. When the token field holds the placeholder, a TOTP is
	 * generated from the stored secret. If there is no totpInfo or decryption fails, password1 is
	 * sent empty.
	 */
	private Intent buildResultIntent()
	{
		Intent data = new Intent();
		data.putExtra("username", usernameEdit.getText().toString());
		data.putExtra("password", passwordEdit.getText().toString());
		if (authMode == 2)
		{
			String password1 = "";
			// "dummyy" is the placeholder written by onConsentAccepted.
			if (tokenEdit.getText().toString().contains("dummyy"))
			{
				if(totpInfo != null) {
					try {
						password1 = VpnUtils.generateTotp(new String(totpInfo.getDecryptedSecret(this)),
								totpInfo.getDigits(), totpInfo);
					} catch (IOException ie) {
						CtxLog.Error(LOG_TAG, "Totp secret decryption failed. Device should be registered again.");
						VpnUtils.showMessage(this, R.string.totp_token_corrupted);
					}
				}
			}
			else
			{
				password1 = tokenEdit.getText().toString();
			}
			data.putExtra("password1", password1);
		}
		return data;
	}

	/**
	 * The token field is filled and disabled so the code is generated at submit time. The password
	 * field then takes over the Done action, since the token field can no longer be edited.
	 */
	private void onConsentAccepted(DialogInterface dialog, int id)
	{
		//fill with dummy value
		tokenEdit.setText("dummyy");
		tokenEdit.setTextColor(getResources().getColor(R.color.text_color_secondary, null));
		//disable edit for this view
		tokenEdit.setEnabled(false);
		setupPasswordImeAction();
	}

	/**
	 * Expand login touch area
	 *
	 * @param parent The parent view
	 * @param button The "Log in" button
	 */
	private void expandLoginTouchArea(View parent, final Button button) {
		enlargeTouchArea(parent, button);
	}

	/**
	 * Expand cancel touch area
	 *
	 * @param parent The parent view
	 * @param button The "Cancel" button
	 */
	private void expandCancelTouchArea(View parent, final Button button) {
		enlargeTouchArea(parent, button);
	}

	/**
	 * <p>
	 * Callback for when the user clicks the login button.
	 * </p>
	 *
	 * @param v The view that was clicked
	 */
	private void onLoginClicked(View v) {
		CtxLog.Detail(LOG_TAG, "login to vpn");
		submitLogin();
	}

	/**
	 * <p>
	 * Callback for when the user cancels the login action.
	 * </p>
	 *
	 * @param v The view that was clicked
	 */
	private void onCancelClicked(View v) {
		// cancel the login
		cancelLogin();

		// The authentication process should be cancelled.
		finish();
	}

	/**
	 * <p>
	 * The user hit the login or done action on the keyboard.
	 * </p>
	 *
	 * @param v The text view that was edited
	 * @param actionId The action that occurred
	 * @param event Additional event information
	 * @return Whether the event was handled by this method
	 */
	private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent event) {
		// Either the custom login action or a plain Done submits the login.
		if (actionId == R.id.ime_action_login || actionId == EditorInfo.IME_ACTION_DONE) {
			submitLogin();
			return true;
		}
		return false;
	}

	/**
	 * <p>
	 * The user hit the login or done action on the keyboard.
	 * </p>
	 *
	 * @param v The text view that was edited
	 * @param actionId The action that occurred
	 * @param event Additional event information
	 * @return Whether the event was handled by this method
	 */
	private boolean onTokenEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == R.id.ime_action_login || actionId == EditorInfo.IME_ACTION_DONE) {
			submitLogin();
			return true;
		}
		return false;
	}

	/**
	 * <p>
	 * Enlarges the touch area of a button at its top, left and bottom edges.
	 * </p>
	 *
	 * @param parent The parent view
	 * @param button The button to enlarge
	 */
	private void enlargeTouchArea(View parent, final Button button) {
		Rect rect = new Rect();
		button.getHitRect(rect);
		rect.top -= 40;
		rect.left -= 40;
		rect.bottom += 40;

		parent.setTouchDelegate(new TouchDelegate(rect, button));
	}

	/**
	 * <p>
	 * Selects and fills in the password field if a password is given.
	 * </p><p>
	 * If no password is given defaults to requesting focus for the
	 * password field if focus has not already been assigned to some
	 * other field.
	 * </p>
	 *
	 * @param password The password string, or empty to not fill it in
	 * @param firstRequestFocus Whether focus has already been assigned
	 *                          the a field.
	 * @return True if focus was requested to a field, false if not.
	 */
	private boolean fillPassword(String password, boolean firstRequestFocus) {
		// A prefilled password is made read-only. With an empty password, focus is requested only
		// if no earlier field took it.
		boolean focused = firstRequestFocus;

		if (!password.isEmpty()) {
			passwordEdit.setText(password);
			// A null key listener blocks typing but keeps the text.
			passwordEdit.setKeyListener(null);
		} else {
			passwordEdit.setFocusable(true);

			// set the focus on the view
			if (!focused)
			{
				passwordEdit.requestFocus();
				focused = true;
			}
		}

		return focused;
	}

	/**
	 * <p>
	 * Handles configuration for dual-factor mode.
	 * </p>
	 *
	 * @param determinedUsername The username that was determined
	 * @param focused Whether the field needs to have focus requested
	 */
	private void handleTokenMode(String determinedUsername, boolean focused) {
		// If not dual factor, we're done.
		if (authMode != 2) {
			return;
		}

		// focused reflects the username and password steps, so the token field only gets focus if
		// neither took it.
		tokenEdit.setFocusable(true);

		// set the focus on the view
		if (!focused) {
			tokenEdit.requestFocus();
		}

		// Prepare connection FQDN
		String fqdn = connectionInfo.getServerAddress();
		try {
			URL connectionUrl = new URL(fqdn);
			// Url.getHost() returns only hostname without port part, so rebuilding it manually
			fqdn = connectionUrl.getHost();
			if (connectionUrl.getPort() != -1)
				fqdn += ":" + connectionUrl.getPort();
		}
		catch (MalformedURLException e) {
			CtxLog.Error(LOG_TAG, "Connection FQDN parse error, fqdn: " + fqdn);
		}

		// The lookup uses the provided username, not what is currently in the field.
		totpInfo = TotpRegistry.findByAccountAndServer(determinedUsername, fqdn);
		if (totpInfo != null) {
			showConsentDialog(getString(R.string.fill_token_consent),
					getString(R.string.fill_token_consent_title));
		}
	}

	/**
	 * <p>
	 * Selects and fills in the username field, if we can determine what
	 * it should be.
	 * </p><p>
	 * If the connection settings are secure, the username stored in them
	 * is filled in and locked. Otherwise the provided username is filled
	 * in, or, if it is empty, focus is requested for the username field.
	 * </p>
	 *
	 * @param providedUsername The username field that was given for prefilling
	 * @param isClientCert Whether the profile is a VpnProfile, in which case
	 *                     the filled username cannot be changed
	 * @return True if focus was requested to a field, false if not.
	 */
	private boolean fillUsername(String providedUsername, boolean isClientCert) {
		boolean focused = false;

		// In secure mode the stored address is URL-decoded, so "user%40corp" shows as "user@corp".
		// If the address is empty, the field is left untouched and no focus is requested.
		if (connectionInfo.isUserNameLocked()) {
			if(!TextUtils.isEmpty(connectionInfo.getUserName())) {
				try {
					// the stored username may be URL encoded, so decode it before filling it in
					String decodedUsername = URLDecoder.decode(connectionInfo.getUserName(), "UTF-8");
					usernameEdit.setText(decodedUsername);
				} catch (UnsupportedEncodingException e) {
					usernameEdit.setText(connectionInfo.getUserName());
				}
				usernameEdit.setKeyListener(null);
			}
		} else {
			if (providedUsername.isEmpty()) {
				// if the username is empty, it has to be provided
				usernameEdit.setFocusable(true);
				usernameEdit.requestFocus();
				focused = true;
			} else {
				usernameEdit.setText(providedUsername);
				// If we already know what the username is, we shouldn't let it change
				if(isClientCert) {
					usernameEdit.setKeyListener(null);
				}
			}
		}

		return focused;
	}

	/**
	 * Callback for when the user tries to log in.
	 *
	 * <p>
	 * Packages up the required information and sends it back to the
	 * parent activity for use in login.
	 * </p>
	 */
	private void submitLogin() {
		// 1111 signals a submit to the caller; cancels use 1112.
		setResult(1111, buildResultIntent());
		finish();
	}

	/**
	 * <p>
	 * Configures the password field to handle the IME Done action.
	 * </p><p>
	 * When enacted, this will submit the login request, in the same
	 * manner as pressing the login button.
	 * </p>
	 */
	private void setupPasswordImeAction() {
		passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordEdit.setImeActionLabel(getResources().getString(R.string.imeLoginabel), R.id.ime_action_login);
		passwordEdit.setOnEditorActionListener((v, actionId, event) -> onPasswordEditorAction(v, actionId, event));
	}

	/**
	 * <p>
	 * Configures the token field to handle the IME Done action.
	 * </p><p>
	 * When enacted, this will submit the login request, in the same
	 * manner as pressing the login button.
	 * </p>
	 */
	private void setupTokenImeAction() {
		tokenEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		tokenEdit.setImeActionLabel(getResources().getString(R.string.imeLoginabel), R.id.ime_action_login);
		tokenEdit.setOnEditorActionListener((v, actionId, event) -> onTokenEditorAction(v, actionId, event));
	}

	/**
	 * Returns false only for an unknown profile type, and the caller then cancels with 1112. Hints
	 * fall back to default strings when absent.
	 */
	private boolean initFromBundle(Bundle extras) {
		// get the data bundle
		connectionInfo = (ConnectionSettings) extras.getSerializable("CONNECTION_OBJECT");

		// get language resource
		String usernameHint = extras.getString("USERNAME_FIELD_NAME", getString(R.string.defaultUsernameHint));
		String passwordHint = extras.getString("PASSWORD_FIELD_NAME", getString(R.string.defaultPasswordHint));
		String password2Hint = extras.getString("PASSWORD2_FIELD_NAME", getString(R.string.defaultPassword2Hint));

		CtxLog.b(LOG_TAG, "get lang resource file");
		TextInputLayout usernameLayout = (TextInputLayout) findViewById(R.id.etUsername_layout);

		usernameLayout.setHint(usernameHint);

		TextInputLayout passwordLayout = (TextInputLayout) findViewById(R.id.etPassword_Layout);

		passwordLayout.setHint(passwordHint);

		TextInputLayout tokenLayout = (TextInputLayout) findViewById(R.id.etToken_layout);

		tokenLayout.setHint(password2Hint);

		// The getStatus() value is used as the auth mode; 2 shows the token field.
		authMode = connectionInfo.getStatus();

		if (authMode == 2) {
			CtxLog.b(LOG_TAG, "dual auth");
			tokenLayout.setVisibility(View.VISIBLE);
			setupTokenImeAction();
		} else {
			setupPasswordImeAction();
		}

		// Determine the username and password to initially use
		Object profile = VpnManager.getInstance().getCurrentProfile();

		String providedUsername = "";
		String providedPassword = "";
		// SharedPreferences profiles supply only a username, while a VpnProfile may also supply a
		// password.
		if (profile instanceof SharedPreferences) {
			providedUsername = ((SharedPreferences)profile).getString("spUsername", "");
		} else if (profile instanceof VpnProfile) {
			VpnProfile vpnProfile = (VpnProfile)profile;
			if (!TextUtils.isEmpty(vpnProfile.getUsername())) {
				providedUsername = vpnProfile.getUsername();
			}
			if(!TextUtils.isEmpty(vpnProfile.getPassword())) {
				providedPassword = vpnProfile.getPassword();
			}
		} else {
			CtxLog.Error(LOG_TAG, "Unknown profile object " + profile + ". Cancelling login.");
			return false;
		}

		// Automatically fill the username and password wherever we can, starting with the username field
		boolean focused = fillUsername(providedUsername, profile instanceof VpnProfile);
		focused = fillPassword(providedPassword, focused);
		// If relevant, set up dual-factor
		handleTokenMode(providedUsername, focused);
		return true;
	}

	/**
	 * <p>
	 * Callback for when the user cancels the login attempt.
	 * </p>
	 */
	private void cancelLogin() {
		CtxLog.Detail(LOG_TAG, "login cancelled by user");

		// The same code is returned when initialization fails in onCreate.
		setResult(1112);
	}

	@Override
	public void onBackPressed() {
		// cancel the login
		cancelLogin();

		// The authentication process should be cancelled.
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VpnUtils.setSecureWindow(this, true);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_authentication);

		usernameEdit = (EditText) findViewById(R.id.etUsername);
		passwordEdit = (EditText) findViewById(R.id.etPassword);
		tokenEdit = (EditText) findViewById(R.id.etToken);

		Bundle extras = getIntent().getExtras();

		// With null extras the form is shown without prefill and connectionInfo stays null. A
		// failed init returns 1112, the same as a user cancel.
		if((extras != null) && (!initFromBundle(extras))) {
			setResult(1112);
			finish();
			return;
		}

		// Adjust touch area for the Log in button
		Button loginButton = (Button) findViewById(R.id.authBtnLogIn);

		View loginButtonParent = (View) loginButton.getParent();

		loginButtonParent.post(() -> expandLoginTouchArea(loginButtonParent, loginButton));
		// Adjust touch area for the Cancel button
		Button cancelButton = (Button) findViewById(R.id.authBtnCancel);

		View cancelButtonParent = (View) cancelButton.getParent();

		cancelButtonParent.post(() -> expandCancelTouchArea(cancelButtonParent, cancelButton));

		loginButton.setOnClickListener(v -> onLoginClicked(v));
		cancelButton.setOnClickListener(v -> onCancelClicked(v));
	}
}
