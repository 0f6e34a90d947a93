/*
 * Collects a server address, description and optional username for a new VPN connection and stores
 * them in a per-connection SharedPreferences file. Save is enabled only while server and
 * description are both non-empty. Pressing it, or the username field's keyboard action, runs
 * validateFields, which normalizes and checks the inputs for duplicates and stores them in
 * serverUrl and description. On success a TransparentSaveActivity is started for result, and its
 * result code decides in onActivityResult whether the entry is saved, logged to analytics and
 * returned to the caller with a connect-after-save flag.
 */
package com.pelvaro.citrixvpn;

import app.util.VpnUtils;
import app.vpn.ConnectionStore;
import tap.analytics.AnalyticsManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.worx.sdk.CtxLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * <h1>Add connection</h1>
 * AddConnectionActivity class of adding connection page
 *
 * <p>
 * This class contains a default constructor, and override method onCreate
 * </p>
 *
 */
public class AddConnectionActivity extends Activity {
	private static final String LOG_TAG = AddConnectionActivity.class.getSimpleName();

	private EditText serverEdit;
	private EditText descriptionEdit;
	private EditText usernameEdit;
	private Button saveButton;

	private String serverUrl;
	private String description;

	/**
	 * Save connection info which includes URL, description and username
	 * @param server
	 * @param description
	 * @param username
	 * @param context
	 *
	 */
	public static void saveConnectionInfo(String server, String description, String username, Context context) {
		// Each connection gets its own preferences file, named by the description after
		// VpnUtils.stripSlashes; mode 0 is private. The spUsername key is read back by
		// AuthenticationActivity to prefill the login form, and apply writes asynchronously.
		SharedPreferences prefs = context.getSharedPreferences(VpnUtils.stripSlashes(description), 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("spServer", server)
			.putString("spDescription", description)
			.putString("spUsername", username)
			.apply();
	}

	private void saveConnection() {
		CtxLog.Detail(LOG_TAG, "save connection info");

		// validate server url and description
		int ret = validateFields(serverEdit.getText().toString(), descriptionEdit.getText().toString());

		// A result of 0 means both fields passed; 1221 and 1222 move focus to the server or
		// description field whose warning was just shown.
		if (ret == 0) {
			// bring up transparent activity to monitor add connection event
			Intent intent = new Intent(AddConnectionActivity.this, TransparentSaveActivity.class);
			// Request code 111 is the one onActivityResult checks before saving anything.
			startActivityForResult(intent, 111);
		} else if (ret == 1221) {
			serverEdit.requestFocus();
		} else if (ret == 1222) {
			descriptionEdit.requestFocus();
		}
	}

	// cursor is on the username field,
	// so the complete action will come only from this field
	/**
	 * Handles the IME actions defined for username field.
	 *
	 */
	private boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean ret = false;

		// Only the custom sign-in action id submits; other actions return false and are left to
		// the default handling.
		if(actionId == R.id.ime_action_sign_in) {
			saveConnection();
			ret = true;
		}
		return ret;
	}

	private void onDescriptionClicked(View v) {
		copyServerToDescription();
	}

	private void onDescriptionFocusChanged(View v, boolean hasFocus) {
		if (hasFocus) {
			copyServerToDescription();
		}
	}

	private void expandSaveTouchArea(View parent, final Button saveButton) {
		enlargeTouchArea(parent, saveButton);
	}

	private void onSaveClicked(View v) {
		saveConnection();
	}

	/**
	 * Expand cancel touch area
	 *
	 * @param parent The parent view
	 * @param cancelButton The "Cancel" button
	 */
	private void expandCancelTouchArea(View parent, final Button cancelButton) {
		enlargeTouchArea(parent, cancelButton);
	}

	/**
	 * <p>
	 * Callback for when the user cancels the add connection action.
	 * </p>
	 *
	 * @param v The view that was clicked
	 */
	private void onCancelClicked(View v) {
		CtxLog.Detail(LOG_TAG, "cancel save connection");
		finish();
	}

	/**
	 * Grows the button's hit rectangle by 40 pixels up, left and down, leaving the right edge
	 * unchanged, and lets the parent forward touches in that area to the button.
	 */
	private void enlargeTouchArea(View parent, final Button button) {
		Rect rect = new Rect();
		button.getHitRect(rect);
		rect.top -= 40;
		rect.left -= 40;
		rect.bottom += 40;

		parent.setTouchDelegate(new TouchDelegate(rect, button));
	}

	private void finishWithResult(int returnCode) {
		Intent result = new Intent("com.citrixvpn.ADD_VPN_CONNECTION");
		boolean connectAfterSave = false;
		// Result code 10 sets connect-after-save; 11 only saves; any other code is passed through
		// unchanged with the flag false. The description extra is the trimmed, validated value.
		if(returnCode == 10) {
			CtxLog.b(LOG_TAG,"save the connection and connect");
			connectAfterSave = true;
		} else if(returnCode == 11) {
			CtxLog.b(LOG_TAG,"save the connection");
		}
		result.putExtra("com.citrixvpn.VPN_DESCRIPTION", description);
		result.putExtra("com.citrixvpn.CONNECT_AFTER_SAVE",connectAfterSave);
		setResult(returnCode,result);

		finish();
	}

	// Enables the save button only while both fields are non-empty
	private void bindSaveButtonState(final EditText mainEdit, final EditText advertiser) {
		// Each of the two calls in onCreate attaches this watcher to one field with the other as
		// partner, so editing either field re-evaluates both. The checks are untrimmed, so
		// spaces-only input enables Save, and validateFields then rejects it.
		mainEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				if(advertiser.getText().toString().equalsIgnoreCase("") || mainEdit.getText().toString().equalsIgnoreCase("")) {
					saveButton.setEnabled(false);
					saveButton.setTextColor(getResources().getColor(R.color.text_color_secondary, null));
				} else {
					saveButton.setEnabled(true);
					saveButton.setTextColor(getResources().getColor(R.color.text_color_primary, null));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
		});
	}

	/**
	 * <p>
	 * Copies the contents of the server field to the description field.
	 * </p><p>
	 * Nothing happens if either the description field is not empty or
	 * the server field is empty.
	 * </p>
	 */
	private void copyServerToDescription() {
		if (descriptionEdit.getText().toString().isEmpty() && !serverEdit.getText().toString().isEmpty()) {
			descriptionEdit.setText(serverEdit.getText().toString());
			// The cursor is moved to the end so that further typing continues after the copied
			// text.
			descriptionEdit.setSelection(descriptionEdit.getText().length());
		}
	}

	private int validateFields(String server, String description) {
		CtxLog.b(LOG_TAG, "validate fields");
		/* Verify server. */
		String actualServerUrl = server.trim();
		if (actualServerUrl.equalsIgnoreCase("")) {
			Toast.makeText(getBaseContext(), R.string.emptyServerWarning, Toast.LENGTH_SHORT).show();
			return 1221;
		}
		String normalizedServerUrl;
		try {
			URI uri = VpnUtils.parseServerUri(actualServerUrl);
			normalizedServerUrl = uri.getScheme() + "://" + uri.getAuthority();
		} catch (URISyntaxException e) {
			CtxLog.l(LOG_TAG, "Add Connection - user entered invalid server address: %s",e.getMessage());
			Toast.makeText(getBaseContext(), R.string.desc_connection_url_to_add, Toast.LENGTH_SHORT).show();
			serverEdit.setError(getString(R.string.desc_connection_url_to_add));
			return 1221;
		}

		// Servers are checked for duplicates against VpnConnectionsFragment's profiles using the
		// normalized URL; descriptions are checked below against ConnectionStore using the trimmed
		// text.
		if (VpnConnectionsFragment.profileExists(normalizedServerUrl)) {
			Toast.makeText(getBaseContext(), R.string.duplicate_server_warning, Toast.LENGTH_SHORT).show();
			serverEdit.setError(getString(R.string.duplicate_server_warning));
			return 1221;
		}

		/* Verify description. */
		String actualDescription = description.trim();
		if (actualDescription.equalsIgnoreCase("")) {
			Toast.makeText(getBaseContext(), R.string.emptyDescriptionWarning, Toast.LENGTH_SHORT).show();
			return 1222;
		}
		if (ConnectionStore.getInstance().findProfile(actualDescription) != null) {
			Toast.makeText(getBaseContext(), R.string.duplicateDescriptionWarning, Toast.LENGTH_SHORT).show();
			descriptionEdit.setError(getString(R.string.duplicateDescriptionWarning));
			return 1222;
		}

		/* Everything is fine. */
		this.serverUrl = normalizedServerUrl;
		this.description = actualDescription;
		return 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results 12 and RESULT_CANCELED return without saving and keep this screen open; any
		// other result code for request 111 saves and finishes.
		if (requestCode == 111 && resultCode != 12 && resultCode != RESULT_CANCELED) {
			// Log event
			Map<String, String> eventProperties = new HashMap<>();
			eventProperties.put("config_properties", "User + Device");
			eventProperties.put("managed", "false");
			eventProperties.put("customer_domain", VpnUtils.getHostName(serverUrl));
			AnalyticsManager.INSTANCE.logEvent("vpn_config_added", eventProperties);

			// The username is stored as typed, untrimmed and possibly empty.
			saveConnectionInfo(serverUrl, description, usernameEdit.getText().toString(), this);
			finishWithResult(resultCode);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These are restored in onCreate because onActivityResult depends on them if this activity
		// is recreated while the transparent activity is in front.
		outState.putString("serverUrl", serverUrl);
		outState.putString("description", description);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			serverUrl = savedInstanceState.getString("serverUrl");
			description = savedInstanceState.getString("description");
		}
		setContentView(R.layout.activity_add_connection);
		saveButton = (Button) findViewById(R.id.buttonSave);
		serverEdit = (EditText) findViewById(R.id.etServer);
		descriptionEdit = (EditText) findViewById(R.id.etDescription);
		usernameEdit = (EditText) findViewById(R.id.etUsername);

		// Save starts disabled because both fields start empty and the watchers react only to
		// later edits.
		saveButton.setEnabled(false);
		saveButton.setTextColor(getResources().getColor(R.color.text_color_secondary, null));
		bindSaveButtonState(serverEdit, descriptionEdit);
		bindSaveButtonState(descriptionEdit, serverEdit);

		usernameEdit.setImeActionLabel(getResources().getString(R.string.imeSaveLabel), R.id.ime_action_sign_in);
		usernameEdit.setOnEditorActionListener((v, actionId, event) -> handleEditorAction(v, actionId, event));

		descriptionEdit.setOnClickListener(v -> onDescriptionClicked(v));
		descriptionEdit.setOnFocusChangeListener((v, hasFocus) -> onDescriptionFocusChanged(v, hasFocus));

		// Adjust touch area for the save button
		Button saveButton = this.saveButton;
		View saveButtonParent = (View) saveButton.getParent();
		// The call is posted so the touch area is computed after the first layout pass gives the
		// button real bounds; before layout, getHitRect would return an empty rectangle.
		saveButtonParent.post(() -> expandSaveTouchArea(saveButtonParent, saveButton));
		saveButton.setOnClickListener(v -> onSaveClicked(v));

		// Adjust touch area for the cancel button
		Button cancelButton = (Button) findViewById(R.id.buttonCancel);
		View cancelButtonParent = (View) cancelButton.getParent();
		cancelButtonParent.post(() -> expandCancelTouchArea(cancelButtonParent, cancelButton));
		cancelButton.setOnClickListener(v -> onCancelClicked(v));
	}
}
