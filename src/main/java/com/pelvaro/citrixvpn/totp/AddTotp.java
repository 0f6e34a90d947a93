/*
 * Shows one form for adding a token or renaming an existing one, and reports the outcome only
 * through the activity result. In edit mode the secret field is hidden, and both Save and Delete
 * carry the original id. In add mode, Save requires a trimmed, non-empty name and a secret that is
 * non-empty and valid base32 before returning both. Any refused input shows a message and leaves
 * the form open.
 */
package com.pelvaro.citrixvpn.totp;

import app.util.VpnUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelvaro.CitrixVPN.R;

/**
 * Adds a token by hand (name and base32 secret), or with operation "edit" and tokenId renames or
 * deletes that token. Results for TotpInfoFragment: 1001 added (tokenId, tokenSecret), 1002
 * deleted (tokenId), 1003 renamed (origTokenId, tokenId), 0 cancelled.
 */
public class AddTotp extends Activity {
	private EditText nameEdit;
	private EditText secretEdit;
	/**
	 * Non-null only in edit mode; save uses it to choose between returning a rename and returning
	 * a new token.
	 */
	private String origTokenId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_totp);

		nameEdit = findViewById(R.id.token_name);
		secretEdit = findViewById(R.id.token_secret);

		// When editing, only the name can change; the secret stays with the stored token.
		if ("edit".equals(getIntent().getStringExtra("operation"))) {
			origTokenId = getIntent().getStringExtra("tokenId");
			setTitle(R.string.edit_token_title);
			nameEdit.setText(origTokenId);
			secretEdit.setVisibility(View.GONE);
			View deleteButton = findViewById(R.id.token_delete);
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(v -> finishWithResult(1002, new Intent().putExtra("tokenId", origTokenId)));
		} else {
			setTitle(R.string.add_token_title);
		}

		findViewById(R.id.token_save).setOnClickListener(v -> save());
		findViewById(R.id.token_cancel).setOnClickListener(v -> finishWithResult(RESULT_CANCELED, null));
	}

	private void save() {
		String name = nameEdit.getText().toString().trim();
		// A whitespace-only name trims to empty and is refused; for example, "  " shows
		// add_token_name_empty.
		if (name.isEmpty()) {
			refuse(nameEdit, R.string.add_token_name_empty);
			return;
		}

		if (origTokenId != null) {
			// A rename is returned even when the name is unchanged, in which case origTokenId and
			// tokenId are equal.
			finishWithResult(1003, new Intent().putExtra("origTokenId", origTokenId).putExtra("tokenId", name));
			return;
		}

		String secret = secretEdit.getText().toString().trim();
		if (secret.isEmpty()) {
			refuse(secretEdit, R.string.add_token_secret_empty);
		} else if (VpnUtils.isInvalidBase32Secret(secret)) {
			refuse(secretEdit, R.string.add_token_secret_invalid);
		} else {
			finishWithResult(1001, new Intent().putExtra("tokenId", name).putExtra("tokenSecret", secret));
		}
	}

	/**
	 * Shows the message both as a toast and as the field's error and moves focus to that field;
	 * the activity stays open.
	 */
	private void refuse(EditText field, int message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		field.setError(getString(message));
		field.requestFocus();
	}

	private void finishWithResult(int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}
}
