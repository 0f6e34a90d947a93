/*
 * Lets the user edit or delete one saved VPN connection. onCreate loads the connection's own
 * SharedPreferences file, named after its slash-stripped description, into fields and text boxes.
 * saveConnection runs validateFields, which on success rewrites server and description. It then
 * clears the old file, writes a new file under the new description, updates the CONNECTION slot in
 * VPN_METADATA and returns RESULT_OK. Certificate choice runs PrivateKeyCheckTask, then
 * ListActivity (request 1003); deletion goes through TransparentDeleteActivity (request 1002);
 * onActivityResult handles both. metadataPrefs is shared state: it always points at the file
 * currently being read or written.
 */
package com.pelvaro.citrixvpn;

import app.util.VpnUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.security.KeyChain;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.worx.sdk.CtxLog;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tap.analytics.AnalyticsManager;

import app.vpn.ConnectionStore;

/**
 * Activity class to edit the details of an existing VPN connection
 */
public class EditConnectionsActivity extends Activity {
    private static final String TAG = "EditConnectionsActivity";
    private EditText serverEdit;
    private EditText descriptionEdit;
    private EditText usernameEdit;

    private String server;
    private String description;
    private String username;

    /**
     * The per-connection prefs file; saveConnection repoints it to the new description's file, so
     * later alias and certificate writes go to that file.
     */
    private SharedPreferences metadataPrefs;
    /**
     * The shared VPN_METADATA file holding NUM_VPN_CONNECTIONS and the CONNECTION<n> description
     * slots.
     */
    private SharedPreferences connectionsPrefs;

    /**
     * Index received from the caller; the CONNECTION slot number is this minus (current profile
     * count + 1002).
     */
    private int connectionIndex;

    /**
     * Description as loaded; used to clear the old prefs file, to skip the duplicate check when
     * unchanged, and to tell the caller which entry changed.
     */
    private String originalDescription;
    /**
     * An empty string means no certificate; it decides whether the certificate row stays in the
     * layout.
     */
    private String certAlias;
    /**
     * "Disabled" and "Automatic" are shown as localized strings; any other value is shown as is.
     */
    private String certOption;
    /**
     * Persisted as ALIAS_LIST_size plus ALIAS_LIST_0, ALIAS_LIST_1, ... in metadataPrefs.
     */
    private ArrayList certAliases;
    private final String ALIAS_LIST_KEY = "ALIAS_LIST";

    /**
     * Setup the certificate related rows
     */
    private void setupCertRow() {
        final LinearLayoutCompat certRow = findViewById(R.id.certRow);
        updateCertView();
        certRow.setOnClickListener(this::onCertRowClicked);
    }

    /**
     * To check whether an empty or improper data field exists while saving the connection
     * If fields look valid then the profile is not created but serialized in the prefs file
     * as name-value pairs
     */
    private void saveConnection() {
        CtxLog.Info(TAG, "save edit details");

        // Username is saved as typed, with no validation.
        username = usernameEdit.getText().toString();
        final String serverAddress = serverEdit.getText().toString();
        final String desc = descriptionEdit.getText().toString();
        // 1221 means a server problem and 1222 a description problem; 0 means server and
        // description fields now hold the normalized values written below.
        int returnCode = validateFields(serverAddress, desc);

        if (returnCode == 1221) {
            serverEdit.requestFocus();
        } else if (returnCode == 1222) {
            descriptionEdit.requestFocus();
        } else {
            //Clear the preferences stored under the original description
            getSharedPreferences(VpnUtils.stripSlashes(originalDescription), MODE_PRIVATE).edit().clear().apply();

            //save the description of the edited profile in the connection list of VPN_METADATA
            final SharedPreferences.Editor connectionsEditor = connectionsPrefs.edit();
            // Example: with 3 profiles and connectionIndex 1007, the slot is 1007 - 1005 = 2, so
            // CONNECTION2 is overwritten with the new description.
            connectionsEditor.putString("CONNECTION" + (connectionIndex - (ConnectionStore.getInstance().getProfiles().size() + 1002)), description);
            connectionsEditor.apply();


            // When the description is unchanged this is the file just cleared, so every key,
            // including the alias list below, must be written again here.
            metadataPrefs = getSharedPreferences(VpnUtils.stripSlashes(description), MODE_PRIVATE);
            final SharedPreferences.Editor metadataEditor = metadataPrefs.edit();

            metadataEditor.putString("spServer", server);
            metadataEditor.putString("spDescription", description);
            metadataEditor.putString("spUsername", username);
            metadataEditor.putString("spCertAlias", certAlias);
            metadataEditor.putString("spCertOption", certOption);
            metadataEditor.apply();

            // Writes to metadataPrefs, now the file of the saved description.
            this.saveAliasList(certAliases, ALIAS_LIST_KEY);

            Intent result = new Intent();
            result.putExtra("EDITED_DESCRIPTION", description);
            result.putExtra("CONNECTION_INDEX", connectionIndex);
            result.putExtra("com.pelvaro.citrixvpn.EditConnectionsActivity.ORIGINAL_DESC", originalDescription);
            // The caller receives the new description, the index and the old description so it can
            // replace the right entry.
            setResult(RESULT_OK, result);

            logConfigEvent("vpn_config_updated");

            finish(); //finishing activity
        }
    }

    /**
     * With a certificate set, the key is checked first and the picker opens only after
     * PrivateKeyCheckTask finishes; otherwise the picker opens directly.
     */
    private void onCertRowClicked(View ignored) {
        Intent intent = new Intent(EditConnectionsActivity.this, ListActivity.class);
        if (!certAlias.equals("")) {
            checkPrivateKey(certAlias);
        } else {
            intent.putExtra("com.citrixvpn.CERT_OPTION", certOption);
            intent.putStringArrayListExtra("com.citrixvpn.CERT_ALIAS", certAliases);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, 1003);
        }
    }

    /**
     * Only the custom save action set on the username field triggers a save; returning false lets
     * other actions take their default handling.
     */
    private boolean onEditorAction(TextView ignored, int actionId, KeyEvent event) {
        if (actionId == R.id.ime_action_sign_in1) {
            saveConnection();
            return true;
        }
        return false;
    }

    /**
     * Grows the button's hit rectangle, in parent coordinates, by 20 px up and down and 40 px to
     * the right; the left edge is unchanged.
     */
    private static void expandSaveTouchArea(Button button, View parentOfButton) {
        final Rect r = new Rect();
        button.getHitRect(r);
        r.top -= 20;
        r.right += 40;
        r.bottom += 20;
        parentOfButton.setTouchDelegate(new TouchDelegate(r, button));
    }

    private void onSaveClicked(View ignored) {
        saveConnection();
    }

    private static void expandCancelTouchArea(Button cancelButton, View parentOfCancelButton) {
        final Rect r = new Rect();
        cancelButton.getHitRect(r);
        r.top -= 20;
        r.right += 40;
        r.bottom += 20;
        parentOfCancelButton.setTouchDelegate(new TouchDelegate(r, cancelButton));
    }

    private void onCancelClicked(View ignored) {
        finish();
    }

    /**
     * The domain property is the host part of server, so after a successful validation it reflects
     * the edited address.
     */
    private void logConfigEvent(String eventName) {
        HashMap<String, String> eventProperties = new HashMap<>();
        eventProperties.put("config_properties", "User + Device");
        eventProperties.put("managed", "false");
        eventProperties.put("customer_domain", VpnUtils.getHostName(server));

        AnalyticsManager.INSTANCE.logEvent(eventName, eventProperties);
    }

    /**
     * Called again after the picker returns, so clearing the alias there also removes the row from
     * the layout.
     */
    private void updateCertView() {
        if (!certAlias.equals("")) {
            final TextView certState = findViewById(R.id.TextView072);
            if (certOption.equals("Disabled")) {
                certState.setText(getResources().getString(R.string.CertOptionDisabled));
            } else if (certOption.equals("Automatic")) {
                certState.setText(getResources().getString(R.string.CertOptionAutomatic));
            } else {
                certState.setText(certOption);
            }
        } else {
            final LinearLayout surLinearLayout = findViewById(R.id.editLinearLayout);
            final LinearLayoutCompat certRow = findViewById(R.id.certRow);
            surLinearLayout.removeView(certRow);
        }
    }

    /**
     * Checks run in order (empty server, unparsable server, duplicate server, empty description,
     * duplicate description) and the first failure returns. The fields change only when all checks
     * pass.
     */
    private int validateFields(String serverAddress, String descriptionEntry) {
        CtxLog.g(TAG, "validate fields");

        // make sure server address is non-empty and well formed
        final String serverWithoutSpacesString = serverAddress.trim();
        // Only whitespace counts as empty, because the value was trimmed first.
        if (serverWithoutSpacesString.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), R.string.emptyServerWarning, Toast.LENGTH_SHORT).show();
            return 1221;
        }

        final URI uri;
        try {
            uri = VpnUtils.parseServerUri(serverWithoutSpacesString);
        } catch (URISyntaxException exception) {
            CtxLog.l(TAG, "Edit Connection - user entered invalid server address: %s", exception.getMessage());
            Toast.makeText(getBaseContext(), R.string.desc_connection_url_to_add, Toast.LENGTH_SHORT).show();
            serverEdit.setError(getString(R.string.desc_connection_url_to_add));
            return 1221;
        }

        final String url = uri.getScheme() + "://" + uri.getAuthority(); //url is the base uri of the server,
        // without any path component

        //check if a profile with the same URL already exists
        if (!VpnUtils.isSameUrl(server, url)) {
            if (VpnConnectionsFragment.profileExists(url)) {
                Toast.makeText(getBaseContext(), R.string.duplicate_server_warning, Toast.LENGTH_SHORT).show();
                serverEdit.setError(getString(R.string.duplicate_server_warning));
                return 1221;
            }
        }

        // make sure description name is non-empty and unique
        final String descriptionWithoutSpaces = descriptionEntry.trim();
        if (descriptionWithoutSpaces.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), R.string.emptyDescriptionWarning, Toast.LENGTH_SHORT).show();
            return 1222;
        }

        // The comparison ignores case, so changing only the letter case of the description skips
        // the lookup.
        if (!descriptionWithoutSpaces.equalsIgnoreCase(originalDescription)) {
            // We are editing an existing profile's description
            // check if a profile already exists with this description
            final Object conn = ConnectionStore.getInstance().findProfile(descriptionWithoutSpaces);
            if (conn != null) {
                // oops: a profile already exists with this description
                Toast.makeText(getBaseContext(), R.string.duplicateDescriptionWarning, Toast.LENGTH_SHORT).show();
                descriptionEdit.setError(getString(R.string.duplicateDescriptionWarning));
                return 1222;
            }
        }

        server = url;
        description = descriptionWithoutSpaces;

        return 0;
    }

    /**
     * Runs on the main thread from onPostExecute. Without a readable private key, the alias is
     * dropped and Automatic is written to the current prefs file at once, before any save.
     */
    void launchCertPicker(boolean hasPrivateKey) {
        Intent intent = new Intent(EditConnectionsActivity.this, ListActivity.class);
        if (!hasPrivateKey) {
            certAlias = "";
            certOption = "Automatic";
            SharedPreferences.Editor metadataEditor = metadataPrefs.edit();
            metadataEditor.putString("spCertAlias", "");
            metadataEditor.putString("spCertOption", "Automatic");
            metadataEditor.apply();
        }
        intent.putExtra("com.citrixvpn.CERT_OPTION", certOption);
        intent.putStringArrayListExtra("com.citrixvpn.CERT_ALIAS", certAliases);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, 1003);
    }

    public void checkPrivateKey(final String alias) {
        new PrivateKeyCheckTask(alias, this).execute();
    }

    /** Helper class for checking the private key asynchronously */
    private static class PrivateKeyCheckTask extends AsyncTask<Void, Void, Void> {
        private final String alias;
        private final WeakReference<EditConnectionsActivity> activityRef;
        /**
         * Set on the background thread and read in onPostExecute; AsyncTask makes the write
         * visible there.
         */
        boolean hasPrivateKey;

        PrivateKeyCheckTask(final String alias, final EditConnectionsActivity activity) {
            this.alias = alias;
            this.activityRef = new WeakReference<>(activity);
            this.hasPrivateKey = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (alias.isEmpty()) {
                    return null;
                }
                final EditConnectionsActivity activity = activityRef.get();
                if (activity == null) return null;

                if (KeyChain.getPrivateKey(activity, alias) != null) {
                    hasPrivateKey = true;
                }
            } catch (InterruptedException e) {
                CtxLog.q(TAG, "Thread got interrupted while accessing private key", e);
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                CtxLog.Warning(TAG, "Could not get permission for accessing private key");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            final EditConnectionsActivity activity = activityRef.get();
            if (activity != null) {
                activity.launchCertPicker(hasPrivateKey);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1002 is the delete confirmation: 101 confirms and 102 cancels. 1003 is the certificate
        // picker.
        if (requestCode == 1002) {
            if (resultCode == 101) {
                logConfigEvent("vpn_config_removed");
                CtxLog.g(TAG, "on del click of index : " + connectionIndex);
                //Delete an item from metadata prefs
                SharedPreferences pref = getSharedPreferences("VPN_METADATA", MODE_PRIVATE);
                int numConnections = pref.getInt("NUM_VPN_CONNECTIONS", 0);

                //decrement number of connections
                SharedPreferences.Editor metaPrefEditor = pref.edit();
                metaPrefEditor.putInt("NUM_VPN_CONNECTIONS", numConnections - 1);
                final int listOffset = ConnectionStore.getInstance().getProfiles().size() + 1002;
                // The slot uses the same offset formula as saveConnection.
                metaPrefEditor.remove("CONNECTION" + (connectionIndex - listOffset));

                //shift all connections after deleted item to one previous index
                for (int i = connectionIndex - listOffset; i < numConnections; i++) {
                    int j = i + 1;
                    String connectionName =
                            pref.getString("CONNECTION" + j, "");

                    metaPrefEditor.putString("CONNECTION" + i, connectionName);
                    metaPrefEditor.remove("CONNECTION" + j);

                }
                // commit writes synchronously, so the list is updated before the result reaches
                // the caller.
                metaPrefEditor.commit();

                //report the deleted connection to the caller
                Intent result = new Intent();
                result.putExtra("CONNECTION_INDEX", connectionIndex);
                result.putExtra("com.pelvaro.citrixvpn.EditConnectionsActivity.ORIGINAL_DESC", originalDescription);
                // 1001 marks a deletion, distinct from the RESULT_OK sent after an edit.
                setResult(1001, result);
                finish(); //finish the activity
            } else if (resultCode == 102) {
                CtxLog.Detail(TAG, "clicked cancel delete");
            }
        } else if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                certOption = data.getStringExtra("com.citrixvpn.CERT_OPTION");
                certAliases = data.getStringArrayListExtra("com.citrixvpn.CERT_ALIAS");
                // An empty or missing list resets to no certificate; otherwise the selected alias
                // replaces the current one only when it is non-empty.
                if (certAliases == null || certAliases.isEmpty()) {
                    certAlias = "";
                    certOption = "Automatic";
                } else {
                    if (!TextUtils.isEmpty(data.getStringExtra("com.citrixvpn.SEL_CERT_ALIAS"))) {
                        certAlias = data.getStringExtra("com.citrixvpn.SEL_CERT_ALIAS");
                    }
                }
                updateCertView();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle connectionDetails = getIntent().getExtras(); //retrieve info about connection to be edited
        // Without extras or a description, the activity finishes before any layout or preferences
        // are touched.
        if (connectionDetails != null) {
            connectionIndex = connectionDetails.getInt("CONNECTION_INDEX");
            final String connDesc = connectionDetails.getString("CONNECTION_DESC");
            if (TextUtils.isEmpty(connDesc)) {
                CtxLog.Error(TAG, "Null or empty connection name received");
                finish();
                return;
            }
            //set the layout
            setContentView(R.layout.activity_edit_connections);

            //intializing UI components
            CtxLog.g(TAG, "get details for the connection");
            metadataPrefs = getSharedPreferences(VpnUtils.stripSlashes(connDesc), MODE_PRIVATE);
            server = metadataPrefs.getString("spServer", "");
            description = metadataPrefs.getString("spDescription", "");
            username = metadataPrefs.getString("spUsername", "");
            certAlias = metadataPrefs.getString("spCertAlias", "");
            certOption = metadataPrefs.getString("spCertOption", "");
            // Kept apart from description, which validateFields overwrites on save.
            originalDescription = description; //saved in back-up to delete the connection if it is edited
            // Must follow the metadataPrefs and certAlias assignments, because loadAliasList reads
            // both.
            certAliases = loadAliasList(ALIAS_LIST_KEY);

            serverEdit = findViewById(R.id.etServer);
            descriptionEdit = findViewById(R.id.etDescription);
            usernameEdit = findViewById(R.id.etUsername);
            serverEdit.setText(server);
            // Places the cursor at the end of the server text.
            serverEdit.setSelection(serverEdit.getText().length());
            descriptionEdit.setText(description);
            usernameEdit.setText(username);

            usernameEdit.setImeActionLabel(getResources().getString(R.string.imeSaveLabel), R.id.ime_action_sign_in1);
            usernameEdit.setOnEditorActionListener(this::onEditorAction);

            // Show the certificate row only when a certificate alias is set
            if (!certAlias.equals("")) {
                setupCertRow();
            } else {
                final LinearLayout surLinearLayout = findViewById(R.id.editLinearLayout);
                final LinearLayoutCompat certRow = findViewById(R.id.certRow);
                surLinearLayout.removeView(certRow);
            }

            //storing the connections description in VPN_METADATA
            connectionsPrefs = getSharedPreferences("VPN_METADATA", MODE_PRIVATE);

            final Button save = findViewById(R.id.buttonSave);
            final View parent = (View) save.getParent();
            // Posted so the hit rectangle is read after layout, when the button has real bounds.
            parent.post(() -> expandSaveTouchArea(save, parent));
            save.setOnClickListener(this::onSaveClicked);

            // Expand button hit-area for cancel button
            final Button cancelButton = findViewById(R.id.buttonCancel);
            final View parentOfCancelButton = (View) cancelButton.getParent();
            parentOfCancelButton.post(() -> expandCancelTouchArea(cancelButton, parentOfCancelButton));
            cancelButton.setOnClickListener(this::onCancelClicked);
        } else {
            // in the rare case of a null intent received, it's better to finish
            CtxLog.Error(TAG, "null intent received");
            finish();
        }
    }

    /**
     * Opens a confirmation screen; the deletion itself happens in onActivityResult under request
     * 1002.
     */
    public void onDeleteConnectionClicked(View ignored) {
        CtxLog.g(TAG, "clicked delete connection");
        Intent intent = new Intent(this, TransparentDeleteActivity.class);
        startActivityForResult(intent, 1002);
    }

    /**
     * When no list is stored but an alias exists, the list is seeded with that alias and saved.
     * Example: size 0 with alias "a" returns ["a"] and writes ALIAS_LIST_size=1 and
     * ALIAS_LIST_0="a".
     */
    public ArrayList loadAliasList(String key) {
        final SharedPreferences prefs = metadataPrefs;
        final int size = prefs.getInt(key + "_size", 0);
        ArrayList stringArray = new ArrayList();

        if (size == 0) {
            if (!certAlias.equals("")) {
                stringArray.add(certAlias);
                saveAliasList(stringArray, ALIAS_LIST_KEY);
            }
        } else {
            for (int i = 0; i < size; i++)
                stringArray.add(prefs.getString(key + "_" + i, null));
        }
        return stringArray;
    }

    /**
     * Entries beyond the new size are left in place; readers ignore them because the stored size
     * bounds the loop.
     */
    public void saveAliasList(List<String> array, String key) {
        final SharedPreferences prefs = metadataPrefs;
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key + "_size", array.size());
        for (int i = 0; i < array.size(); i++)
            editor.putString(key + "_" + i, array.get(i));
        editor.apply();
    }
}
