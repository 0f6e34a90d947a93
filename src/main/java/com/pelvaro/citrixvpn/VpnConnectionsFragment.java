package com.pelvaro.citrixvpn;

import features.FeatureFlags;
import app.cert.PinningTrustManager;
import app.vpn.ConnectionStore;
import app.vpn.VpnProfile;
import app.vpn.client.TunnelListener;
import app.vpn.client.VpnController;
import app.util.VpnUtils;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.worx.sdk.CtxLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

/**
 * {@link Fragment} subclass.
 * Use the {@link VpnConnectionsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class VpnConnectionsFragment extends BaseFragment implements TunnelListener {

    private static final String LOG_TAG = "x3";

    /**
     * Root view inflated in onCreateView; findInLayout searches only this tree, so every id lookup
     * needs onCreateView to have run first.
     */
    private View fragmentView = null;
    /**
     * Children 0 to 2 are fixed rows and managed rows start at index 3. When both groups are
     * present, the two separator rows sit between them, which puts the first user row at index
     * mdmConnectionCount + 5.
     */
    private TableLayout connectionsTable = null;
    /**
     * Its checked-change listener is attached only in applyLoadedSettings, after the initial
     * checked state has been set.
     */
    private SwitchCompat connectSwitch = null;
    // Weak reference to the host activity, set in onAttach and cleared in onDetach
    private WeakReference activityRef = null;
    /**
     * Application context set in onAttach and set to null in onDetach; paths that test it for null
     * skip their work once the fragment is detached.
     */
    private Context appContext = null;
    /**
     * Made visible while VpnManager reports a pending reconnect, and hidden on connect, error or a
     * final disconnect.
     */
    private TextView connectingText = null;
    /**
     * The single error dialog opened by showErrorDialog, or null. It is kept so a newer error can
     * dismiss the older one and so its OK button can clear the field.
     */
    private AlertDialog errorDialog = null;
    /**
     * Created in onCreateView against the activity, then reconfigured, shown and dismissed by the
     * VpnUiCallbacks.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Registered for the profile broadcast in onCreateView and unregistered in onDestroyView.
     */
    private BroadcastReceiver profileReceiver = null;

    /**
     * Last row id handed out. It is reset to 1002 in onCreateView and raised before each new row,
     * so it tracks 1002 plus the number of rows; the first row gets 1003.
     */
    private int idCount = 0;
    /**
     * Number of user connection rows, mirroring NUM_VPN_CONNECTIONS in prefs.
     */
    private int vpnConnectionCount = 0;
    /**
     * Number of managed rows. It starts as ConnectionStore's profile count after loading and is
     * then changed by the broadcast receiver.
     */
    private int mdmConnectionCount = 0;

    // Set when an MDM change removes the connection in use
    private boolean vpnDisconnectExpected = false;

    // see handleVpnPermissionResult
    private VpnManager.ConfirmCallback vpnPermissionCallback = null;

    /**
     * The VPN_METADATA preferences: NUM_VPN_CONNECTIONS, CONNECTIONn, PREF_CONNECTION_INDEX,
     * LAST_USED_PROFILE and DefaultProfileName.
     */
    private SharedPreferences prefs = null;
    /**
     * Static, so one value is shared by every instance. It is saved in onSaveInstanceState and
     * refreshed from ConnectionStore during the async load and on each profile broadcast.
     */
    private static boolean userConnectionsDisabled = false;
    /**
     * 1-based position of the selected row across managed and then user rows, so that row's views
     * have the id preferredIndex + 1002; 0 means no row. Example: with two managed rows, the first
     * user row is position 3, id 1005.
     */
    private int preferredIndex = 0;
    /**
     * Name of the profile last chosen or connected; empty means none. It is static and persisted
     * as LAST_USED_PROFILE on some paths.
     */
    static String lastUsedProfile = "";
    /**
     * Read from the DefaultProfileName preference in onCreateView and replaced by
     * ConnectionStore's default on each profile broadcast.
     */
    static String defaultProfileName = "";
    private Resources resources = null;
    /**
     * Used as the progress dialog title in showProgress.
     */
    private String switchDescription = null;
    /**
     * The row that user connection rows directly follow; showUserConnectionRows and
     * hideUserConnectionRows count from its index.
     */
    private TableRow separatorRow = null;
    /**
     * Header shown above the user rows only while both managed and user rows exist.
     */
    private View managedConnectionView = null;

    public static VpnConnectionsFragment newInstance() {
        return new VpnConnectionsFragment();
    }

    public VpnConnectionsFragment() {
        // Required empty public constructor
    }

    /**
     * A profile counts as known if either ConnectionStore lookup finds it, by name or by server.
     */
    public static boolean profileExists(String profileName) {
        return ConnectionStore.getInstance().findProfile(profileName) != null || findProfile(profileName) != null;
    }

    /**
     * Returns true only when ConnectionStore finds lastUsedProfile among the managed profiles; no
     * connection state is read. setRowConnectedIcon uses it to decide whether to toggle the edit
     * icon.
     */
    private boolean isLastUsedConnected() {
        ConnectionStore store = ConnectionStore.getInstance();
        VpnProfile profile = store.findManagedProfile(lastUsedProfile);
        return profile != null;
    }

    /**
     * Returns the 1-based position of the first store profile whose name matches profileDesc
     * ignoring case, counted in the collection's iteration order, or -1 when none matches.
     * Example: a match on the second profile returns 2.
     */
    private static int findProfileIndex(String profileDesc) {
        int i = 1;
        ConnectionStore store = ConnectionStore.getInstance();
        Collection<VpnProfile> profiles = store.getProfiles();
        for (VpnProfile profile: profiles) {
            CtxLog.b(LOG_TAG, "key =" + profile.getProfileName());
            if (profile.getProfileName().equalsIgnoreCase(profileDesc)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Inverse of findProfileIndex: the name at 1-based position index in iteration order, or an
     * empty string when index is 0, negative or past the end.
     */
    private static String getProfileNameAt(int index) {
        int i = 1;
        ConnectionStore store = ConnectionStore.getInstance();
        Collection<VpnProfile> profiles = store.getProfiles();
        for (VpnProfile profile: profiles) {
            if (i == index) {
                return profile.getProfileName();
            }
            i++;
        }

        return "";
    }

    /**
     * Builds all rows after the async load: managed profiles first, then user connections read
     * from the CONNECTION keys. It then draws the tick on the connected row, shows the connecting
     * text, hides user rows when disabled and settles preferredIndex. It relies on idCount being
     * 1002 and on the counts set by applyLoadedSettings.
     */
    void loadExistingConnections() {
        TableRow activeRow = null;
        int i = 1;
        int connectionIndex3 = 1002;
        String connectionInfo = "";

        CtxLog.b(LOG_TAG, "loading existing connections");

        // Managed rows are inserted at table index i + 2, so the first lands at index 3, just
        // below the fixed rows.
        if (mdmConnectionCount != 0) {
            ((TextView) findInLayout(R.id.tViewConnectionNote03)).setText(R.string.managedconnection);
            // Drops a remembered profile that no longer exists, so the loop can fall back to the
            // first managed profile.
            clearMissingLastProfile();
            ConnectionStore store = ConnectionStore.getInstance();
            Collection<VpnProfile> profiles = store.getProfiles();
            i = 1;
            for (VpnProfile profile: profiles) {
                connectionInfo = profile.getProfileName();
                // With no remembered profile, the first managed profile becomes the remembered
                // one, and so the row drawn as selected.
                if (TextUtils.isEmpty(lastUsedProfile)) {
                    lastUsedProfile = connectionInfo;
                }
                idCount++;
                CtxLog.b(LOG_TAG, "id : " + Integer.toString(idCount) + ", " + Integer.toString(mdmConnectionCount));
                connectionIndex3 = idCount;
                // A case-insensitive name match draws the row bold and black and remembers it for
                // the connected tick.
                boolean isConnected = connectionInfo.equalsIgnoreCase(lastUsedProfile);
                TableRow connectionRow = createConnectionRow(getContext(), connectionInfo,
                        connectionsTable, connectionIndex3, isConnected);
                if (isConnected) {
                    activeRow = connectionRow;
                }
                connectionsTable.addView(connectionRow, i + 2);
                i++;
            }
            CtxLog.b(LOG_TAG, "added table rows, mdm connections : " + Integer.toString(mdmConnectionCount));
        }
        if (vpnConnectionCount != 0) {
            // Without managed rows, the separators stay hidden and user rows start at index 3.
            // With managed rows, the separators show and user rows go at i + 4, where i continues
            // past the managed rows, so the first user row lands at mdmConnectionCount + 5.
            if (mdmConnectionCount == 0) {
                ((TextView) findInLayout(R.id.tViewConnectionNote03)).setText(R.string.connectionNote);
                separatorRow.setVisibility(View.GONE);
            } else {
                separatorRow.setVisibility(View.VISIBLE);
                managedConnectionView.setVisibility(View.VISIBLE);
            }
            for (int j = 1; j <= vpnConnectionCount; j++) {
                // j is the 1-based key suffix; a missing key gives a row with an empty name.
                connectionInfo = prefs.getString("CONNECTION" + Integer.toString(j), "");
                idCount++;
                boolean isConnected = connectionInfo.equalsIgnoreCase(lastUsedProfile);
                TableRow connectionRow = createConnectionRow(getContext(), connectionInfo,
                        connectionsTable, idCount, isConnected);
                if (mdmConnectionCount == 0) {
                    connectionsTable.addView(connectionRow, i + 2);
                } else {
                    connectionsTable.addView(connectionRow, i + 4);
                }
                if (isConnected) {
                    activeRow = connectionRow;
                }
                i++;
            }

            CtxLog.b(LOG_TAG, "nvpnc : "+vpnConnectionCount);
            CtxLog.b(LOG_TAG, "added table rows, normal connections : " + Integer.toString(vpnConnectionCount));
        }

        // The tick is drawn only when VpnManager reports connected and some row matched
        // lastUsedProfile.
        if ((VpnManager.getInstance().isConnected()) && (activeRow != null)) {
            setRowConnectedIcon(activeRow, true);
        }
        if (VpnManager.getInstance().hasPendingReconnect()) {
            if (!connectingText.isShown()) {
                connectingText.setVisibility(View.VISIBLE);
            }
        }

        // When user connections are disabled, their rows are hidden and a preference pointing past
        // the managed rows is cleared. Example: two managed rows and preferredIndex 4 give 0,
        // which the fallback below then turns into 1.
        if (mdmConnectionCount > 0 && userConnectionsDisabled) {
            hideConnectionRows();
            if (preferredIndex > mdmConnectionCount) {
                preferredIndex = 0;
            }
        }

        // With no rows at all, nothing can be preferred.
        if (mdmConnectionCount == 0 && vpnConnectionCount == 0) {
            preferredIndex = 0;
        }

        // With no stored preference, the first managed row becomes preferred; with neither a
        // preference nor managed rows, preferredIndex stays 0.
        if (preferredIndex != 0) {
            CtxLog.b(LOG_TAG, "start pref conn : "+preferredIndex);
            onPreferredChanged();
        } else if (mdmConnectionCount != 0) {
            preferredIndex = 1;
            onPreferredChanged();
        }
    }

    /**
     * Selects the child at table index 3, where the first connection row sits. It makes that row
     * bold, derives preferredIndex from its text id (id 1004 gives 2) and persists its name as
     * LAST_USED_PROFILE.
     */
    private void activateFirstConnection() {
        CtxLog.b(LOG_TAG, "activating the top/preferred connection");

        TableRow connectionRow = (TableRow)connectionsTable.getChildAt(3);
        TextView TextView = (TextView)connectionRow.getChildAt(1);
        TextView.setTypeface(null, Typeface.BOLD);
        TextView.setTextColor(Color.BLACK);
        preferredIndex = TextView.getId() - 1002;

        // Save last used profile name in the prefs
        lastUsedProfile = TextView.getText().toString();
        prefs.edit().putString("LAST_USED_PROFILE", lastUsedProfile).apply();
    }

    /**
     * Same as activateFirstConnection, but for the child at index 5. The managed-removal path
     * calls it when the last managed row is gone while the two separator rows still occupy indices
     * 3 and 4, before resetSeparatorLayout moves them.
     */
    private void activateFirstConnectionAfterSeparator() {
        CtxLog.b(LOG_TAG, "activating the top/preferred connection");

        TableRow connectionRow = (TableRow)connectionsTable.getChildAt(5);
        TextView TextView = (TextView)connectionRow.getChildAt(1);
        TextView.setTypeface(null, Typeface.BOLD);
        TextView.setTextColor(Color.BLACK);
        preferredIndex = TextView.getId() - 1002;

        // Save last used profile name in the prefs
        lastUsedProfile = TextView.getText().toString();
        prefs.edit().putString("LAST_USED_PROFILE", lastUsedProfile).apply();
    }

    /**
     * Grays the current top row, then bolds the tapped row and moves it to the top of its group. A
     * user row (position above mdmConnectionCount while managed rows exist) goes to index
     * mdmConnectionCount + 5; any other row goes to index 3. The move leaves view ids unchanged.
     */
    private void activateConnectionRow(View connection, int connectionprefered) {
        CtxLog.b(LOG_TAG, "deactivating activated connection and activating the currently connected connection"+"prefered" + preferredIndex);

        deactivateTopConnection();
        // connection is the row's name text, so its parent is the row itself.
        TableRow connectionRow = (TableRow) connection.getParent();
        TextView TextView = (TextView)connectionRow.getChildAt(1);
        TextView.setTypeface(null, Typeface.BOLD);
        TextView.setTextColor(Color.BLACK);

        // The row is removed before being re-added, since a view can have only one parent at a
        // time.
        connectionsTable.removeView(connectionRow);
        if (connectionprefered > mdmConnectionCount && mdmConnectionCount > 0) {
            connectionsTable.addView(connectionRow, mdmConnectionCount + 5);
        } else {
            connectionsTable.addView(connectionRow, 3);
        }
    }

    /**
     * Grays the row at index 3 and, when managed rows and enabled user rows both exist, the first
     * user row at index mdmConnectionCount + 5. Each is grayed only if its id matches
     * preferredIndex; for example, preferredIndex 3 with two managed rows grays the user row whose
     * text id is 1005.
     */
    private void deactivateTopConnection() {
        CtxLog.b(LOG_TAG, "deactivating the top/preferred connection" + mdmConnectionCount + " " + preferredIndex);

        TableRow connectionRow = (TableRow)connectionsTable.getChildAt(3);
        TextView TextView = (TextView)connectionRow.getChildAt(1);
        int id = TextView.getId() - 1002;
        if (id == preferredIndex) {
            TextView.setTypeface(null, Typeface.NORMAL);
            TextView.setTextColor(Color.GRAY);
        }
        if (mdmConnectionCount > 0 && vpnConnectionCount > 0 && !userConnectionsDisabled) {
            connectionRow = (TableRow) connectionsTable.getChildAt(mdmConnectionCount + 5);
            TextView = (TextView) connectionRow.getChildAt(1);
            id = TextView.getId() - 1002;
            if (id == preferredIndex) {
                TextView.setTypeface(null, Typeface.NORMAL);
                TextView.setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * Called once the last managed row is gone. It moves the two separator rows back next to
     * managedConnectionView, hides them and the managed header, and restores the plain connection
     * note.
     */
    private void resetSeparatorLayout() {
        View firstSeparator = connectionsTable.getChildAt(connectionsTable.indexOfChild(findInLayout(R.id.firstSeparator)));

        connectionsTable.removeView(firstSeparator);
        // Adding at managedConnectionView's current index inserts the separator just before that
        // view.
        connectionsTable.addView(firstSeparator, connectionsTable.indexOfChild(managedConnectionView));

        View secondSeparator = connectionsTable.getChildAt(connectionsTable.indexOfChild(separatorRow));
        connectionsTable.removeView(secondSeparator);
        connectionsTable.addView(secondSeparator, connectionsTable.indexOfChild(managedConnectionView));

        separatorRow.setVisibility(View.GONE);
        managedConnectionView.setVisibility(View.GONE);
        ((TextView) findInLayout(R.id.tViewConnectionNote03)).setText(R.string.connectionNote);
    }

    /**
     * Leaves only the managed rows visible, hiding every user row together with the separator and
     * the managed header.
     */
    private void hideConnectionRows() {
        if (vpnConnectionCount > 0) {
            hideUserConnectionRows();
        }
        separatorRow.setVisibility(View.GONE);
        managedConnectionView.setVisibility(View.GONE);
    }

    /**
     * Assumes the vpnConnectionCount children right after separatorRow are the user rows. Example:
     * with separatorRow at index 6 and two user rows, indices 7 and 8 are shown.
     */
    private void showUserConnectionRows() {
        int rowIndex = connectionsTable.indexOfChild(separatorRow)+1;
        for (int i = rowIndex; i < rowIndex + vpnConnectionCount; i++) {
            ((TableRow)connectionsTable.getChildAt(i)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of showUserConnectionRows using GONE, so the hidden rows take no space.
     */
    private void hideUserConnectionRows() {
        int rowIndex = connectionsTable.indexOfChild(separatorRow)+1;
        for (int i = rowIndex; i < rowIndex + vpnConnectionCount; i++) {
            ((TableRow) connectionsTable.getChildAt(i)).setVisibility(View.GONE);
        }
    }

    /**
     * Restores the separators only when user rows exist; with none, nothing changes.
     */
    private void showConnectionRows() {
        if (vpnConnectionCount > 0) {
            showUserConnectionRows();
            separatorRow.setVisibility(View.VISIBLE);
            managedConnectionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The switch is disabled whenever VpnManager reports always-on mode, and re-evaluated on each
     * always-on change and tunnel event.
     */
    private void updateSwitchEnabled() {
        connectSwitch.setEnabled(!VpnManager.getInstance().isAlwaysOn());
    }

	/**
	 * Shows only the leaf certificate chain[0] to the user. If the activity is finishing, it
	 * answers the response with false at once so the check still gets an answer.
	 * showServerCertDialog calls it on the UI thread.
	 */
	private static void acceptCertificateOnUi(Activity activity, X509Certificate[] chain,
                                   PinningTrustManager.UserResponse response) {
        if (!activity.isFinishing()) {
            VpnUtils.showCertificateDialog(chain[0], response, activity);
        } else {
            response.onResponse(false);
        }
    }

    /**
     * Makes ConnectionStore reread its profiles after a user connection is added, edited or
     * deleted.
     */
    private void reloadProfiles() {
        ConnectionStore.getInstance().loadProfiles();
    }

    /**
     * Scans the table for the connection row showing profileName, matched exactly and
     * case-sensitively, unlike the case-insensitive matches elsewhere. It logs and returns null
     * when no row matches.
     */
    private TableRow findRowByProfile(String profileName) {
        // find the row that shows the given profile
        int numConnectionRows = connectionsTable.getChildCount();
        for (int i = 0; i < numConnectionRows; ++i) {
            View tableRowView = connectionsTable.getChildAt(i);
            if (!(tableRowView instanceof TableRow)) {
                continue;
            }
            TableRow tableRow = (TableRow)tableRowView;
            int numTextViewRows = tableRow.getChildCount();
            // We are looking for rows that have three children
            if (numTextViewRows != 3) {
                continue;
            }
            // Child 1 of a connection row is its name text.
            View TextView = tableRow.getChildAt(1);
            if (!(TextView instanceof TextView)) {
                continue;
            }
            String defVpnDesc = ((TextView)TextView).getText().toString();
            if (profileName.equals(defVpnDesc)) {
                return tableRow;
            }
        }
        CtxLog.Error(LOG_TAG, "Could not find row for connected profile: " + profileName);
        return null;
    }

	/**
	 * Looks the name up as a server in ConnectionStore; profileExists pairs this with the name
	 * lookup.
	 */
	private static Object findProfile(String profileName) {
        ConnectionStore store = ConnectionStore.getInstance();
        Object profile = store.findByServer(profileName);
        return profile;
    }
	
    /**
     * With user connections disabled, shows an information dialog whose OK only closes it.
     * Otherwise it opens AddConnectionActivity with request code 2, whose result arrives in
     * handleAddResult.
     */
    private void startAddConnection(Context context) {
        CtxLog.b(LOG_TAG,"add connection request");
        if(userConnectionsDisabled)
        {
            AlertDialog.Builder builder;
            builder = createTitledDialog(resources.getString(R.string.user_connection_title),
                    resources.getString(R.string.user_connection_not_allowed));
            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    CtxLog.b(LOG_TAG, "Pressed Ok. Dismiss Dialog");
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
        {
            Intent addConnectionIntent = new Intent(context, AddConnectionActivity.class);
            startActivityForResult(addConnectionIntent, 2);
        }
    }

    /**
     * Non-cancelable, so back or an outside tap cannot close it, and themed with AppToolbarDialog;
     * used with the fragment's own context.
     */
    private AlertDialog.Builder createTitledDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(this.getContext(), R.style.AppToolbarDialog));
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        return builder;
    }

    /**
     * Same builder for callers holding another Context, such as showErrorDialog with the activity
     * taken from activityRef.
     */
    private AlertDialog.Builder createTitledDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.AppToolbarDialog));
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        return builder;
    }

    /**
     * Builder for the phone-state permission message: title icon_desc, message textId, not
     * cancelable; the caller adds the button.
     */
    private AlertDialog.Builder buildMessageDialog(Activity activity, int textId) {

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.alertdialogueview, null);
        TextView dialogMessageView = dialogView.findViewById(R.id.alertDialogMessage);
        dialogMessageView.setText(textId);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                        new ContextThemeWrapper(activity, R.style.AppToolbarDialog));
        alertBuilder.setTitle(R.string.icon_desc);
        alertBuilder.setMessage(textId);
        alertBuilder.setCancelable(false);
        return alertBuilder;
    }
	
    /**
     * Builds one row of three children: a status icon slot at index 0 (swapped later by
     * setRowConnectedIcon), the name text at index 1 and an edit icon at index 2. findRowByProfile
     * and the renumbering loops depend on this layout. Both the text and the edit icon get id
     * idcount, that is 1002 plus the row's position, and every click handler reads that id back.
     */
    private TableRow createConnectionRow(Context context, String description, TableLayout connectionsTable,
                                         int idcount, boolean setConnectedIcon)
    {
        CtxLog.b(LOG_TAG, "adding new row dynamically for added connection");
        TableRow tableRow = new TableRow(context);
        // 20dp converted to pixels for the screen's density, used for all row padding.
        int rowTextSetPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView imageView = new ImageView (context);
        // The status icon and the name text share the row width by weights 0.15 and 1.0, while the
        // edit icon takes only its own width.
        TableRow.LayoutParams cParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.15f);
        cParams.gravity = Gravity.START | Gravity.CENTER;
        imageView.setPadding(rowTextSetPadding,rowTextSetPadding,0,rowTextSetPadding);
        imageView.setLayoutParams(cParams);
        imageView.setImageDrawable(null);

        TextView TextView = new TextView (context);
        String IdCount = Integer.toString(idcount);
        CtxLog.b(LOG_TAG, "idcount is : " + IdCount);
        TextView.setId(idcount);
        TextView.setText(description);
        TableRow.LayoutParams trParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        trParams.gravity = Gravity.CENTER_VERTICAL;
        TextView.setLayoutParams(trParams);
        TextView.setPadding(0,rowTextSetPadding,0,rowTextSetPadding);
        TextView.setTextSize(16);
        TextView.setSingleLine(true);
        // Selected profile gets bold black text, other profiles get gray text
        int textColor = setConnectedIcon ? Color.BLACK : Color.GRAY;
        int textStyle = setConnectedIcon ? Typeface.BOLD : Typeface.NORMAL;
        TextView.setTextColor(textColor);
        TextView.setTypeface(null, textStyle);
        // User connections (not MDM ones) get a long click menu with 'Edit'/'Delete'
        if(idcount-1002 > mdmConnectionCount) {
            TextView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed, so the connected preferred
                    // row gets no edit or delete menu.
                    if (VpnManager.getInstance().isConnected() && (preferredIndex == v.getId() - 1002)) {
                        return false;
                    }
                    CtxLog.b(LOG_TAG, "long click activated");
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                            new ContextThemeWrapper(getContext(), R.style.AppToolbarDialog));
                    builderSingle.setTitle(R.string.context_menu_title);

                    // The menu's edit and delete actions come from this layout, set as the
                    // dialog's view with 20px spacing on each side.
                    View menulayout = android.view.View.inflate(context, R.layout.context_menu_layout, null);
                    View tv_Edit = menulayout.findViewById(R.id.tvEditAction);
                    AlertDialog dialog = builderSingle.create();
                    dialog.setView(menulayout, 20, 20, 20, 20);

                    tv_Edit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            int index = v.getId();
                            // Edit on the connected preferred row opens statistics. Otherwise
                            // EditConnectionsActivity opens with the row id and name under request
                            // code 1, answered in handleEditResult.
                            if (VpnManager.getInstance().isConnected() && (preferredIndex == index - 1002)) {
                                Intent startStatisticsIntent = new Intent(getContext(), StatisticsActivity.class);
                                startActivity(startStatisticsIntent);
                            } else {
                                CtxLog.b(LOG_TAG, "clicked edit index : " + Integer.toString(index));
                                TextView clickedText = (TextView) findInLayout(index);
                                String clickedDescription = clickedText.getText().toString();
                                Intent startEditConnectionsIntent = new Intent(getContext(), EditConnectionsActivity.class);
                                startEditConnectionsIntent.putExtra("CONNECTION_INDEX", index);
                                startEditConnectionsIntent.putExtra("CONNECTION_DESC", clickedDescription);
                                startActivityForResult(startEditConnectionsIntent, 1);
                            }
                        }
                    });
                    View tv_Delete = menulayout.findViewById(R.id.tvDeleteAction);
                    tv_Delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();

                            int index = v.getId();
                            CtxLog.b(LOG_TAG, "on del click of index : " + Integer.toString(index));
                            // The row text with slashes stripped names both the per-connection
                            // preferences file that is deleted and the store profile that is
                            // removed.
                            String nameOfTheConnectionPresentInSharedPrefs = VpnUtils.stripSlashes(((TextView) v).getText().toString());
                            appContext.deleteSharedPreferences(VpnUtils.stripSlashes(nameOfTheConnectionPresentInSharedPrefs));

                            // The count is read before any change, so the loop below can walk up
                            // to the old last key.
                            int numberOfConnectionsWithSamePrefix = prefs.getInt("NUM_VPN_CONNECTIONS", 0);
                            SharedPreferences.Editor editor = prefs.edit();

                            ConnectionStore store = ConnectionStore.getInstance();
                            store.removeProfile(nameOfTheConnectionPresentInSharedPrefs);

                            // Save number of connections
                            editor.putInt("NUM_VPN_CONNECTIONS", numberOfConnectionsWithSamePrefix - 1);
                            // Converts the row id into the CONNECTION key suffix. Example: with
                            // one managed row, id 1004 maps to CONNECTION2.
                            int connectionIndex = index - 1002 - mdmConnectionCount;
                            editor.remove("CONNECTION"+connectionIndex);
                            // Shifts later keys down by one. Example: deleting the second of three
                            // connections puts the stored CONNECTION3 into CONNECTION2 and removes
                            // CONNECTION3. Values are read from prefs, which this editor has not
                            // changed yet. Android applies an editor's removals before its puts,
                            // so a key both removed and put keeps the put value.
                            for (int i = connectionIndex; i < numberOfConnectionsWithSamePrefix; i++) {
                                String prefsIndex = prefs.getString("CONNECTION"+(i + 1), "");
                                editor.putString("CONNECTION"+Integer.toString(i), prefsIndex);
                                editor.remove("CONNECTION"+Integer.toString(i + 1));
                            }
                            // Deleting the remembered profile forgets it, both in memory and in
                            // prefs.
                            if (lastUsedProfile.equalsIgnoreCase(nameOfTheConnectionPresentInSharedPrefs)) {
                                lastUsedProfile = "";
                                editor.putString("LAST_USED_PROFILE", lastUsedProfile);
                            }
                            editor.apply();
                            // Remove connection row in the table without refreshing it
                            View connToBeDeleted = (TextView) findInLayout(index);
                            TableRow tRow;
                            CtxLog.b(LOG_TAG, "connToBeDeleted, " + index + ", preferred : " + preferredIndex);
                            tRow = (TableRow) connToBeDeleted.getParent();
                            VpnConnectionsFragment.this.connectionsTable.removeView(tRow);
                            // Moves every later row's ids down by one, using the counts from
                            // before the decrement below. Example: with one managed and three user
                            // rows, deleting id 1004 turns 1005 into 1004 and 1006 into 1005.
                            for (int i = index; i < mdmConnectionCount + vpnConnectionCount + 1002; i++) {
                                int j = i + 1;
                                ((TextView) findInLayout(j)).setId (i);
                                ((ImageView) findInLayout(j)).setId(i);
                            }
                            vpnConnectionCount--;
                            idCount--;
                            // With no user rows left, the separators hide, the add note shows only
                            // if no managed rows remain either, and the preference is cleared.
                            // Deleting the preferred row selects the top row instead. Deleting a
                            // row above it moves preferredIndex down along with its row.
                            if(vpnConnectionCount == 0) {
                                separatorRow.setVisibility(View.GONE);
                                managedConnectionView.setVisibility(View.GONE);
                                if (mdmConnectionCount == 0) {
                                    ((TextView) findInLayout(R.id.tViewConnectionNote03))
                                            .setText(R.string.addConnectionsNote);
                                }
                                preferredIndex = 0;
                            } else if (index == preferredIndex + 1002) {
                                activateFirstConnection();
                            } else if (index < preferredIndex + 1002) {
                                preferredIndex--;
                            }
                            // Reopens the same VPN_METADATA file before saving the adjusted
                            // preference.
                            prefs = appContext.getSharedPreferences("VPN_METADATA", 0);
                            editor = prefs.edit();
                            editor.putInt("PREF_CONNECTION_INDEX", preferredIndex);
                            editor.apply();
                        }
                    });

                    dialog.show();
                    return true;
                }
            });
        }
        // Tapping a row while disconnected makes it preferred, moves it to the top of its group,
        // saves PREF_CONNECTION_INDEX and connects to it. Taps while connected do nothing.
        TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!VpnManager.getInstance().isConnected()) {
                    int id = v.getId();
                    int connectionNotFromSwitch = id - 1002;
                    activateConnectionRow(v, connectionNotFromSwitch);
                    preferredIndex = connectionNotFromSwitch;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("PREF_CONNECTION_INDEX", preferredIndex);
                    editor.apply();
                    // lastUsedProfile changes only in memory on this path; LAST_USED_PROFILE is
                    // not written here.
                    lastUsedProfile = ((TextView) v).getText().toString();
                    connectToVpn(lastUsedProfile);
                    CtxLog.b(LOG_TAG, "clicked id row : " + Integer.toString(id) + ", connectionNotFromSwitch : " + Integer.toString(connectionNotFromSwitch));
                }
            }
        });

        // Shares the text's id, so both move together when rows are renumbered.
        ImageView imageView2 = new ImageView(context);
        imageView2.setId(idcount);
        imageView2.setContentDescription(getString(R.string.editConnectionTextView) + ":" + description);
        cParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        cParams.gravity = Gravity.END | Gravity.CENTER;
        imageView2.setLayoutParams(cParams);
        imageView2.setPadding(0,rowTextSetPadding,rowTextSetPadding, rowTextSetPadding);
        imageView2.setImageResource(R.drawable.ic_more_vert_black_48px);
        // Managed rows keep the edit icon INVISIBLE rather than GONE, so their layout matches user
        // rows; setRowConnectedIcon may show it while connected.
        if(idcount-1002 <= mdmConnectionCount) {
            imageView2.setVisibility(View.INVISIBLE);
        }
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView clickedText;
                int index = v.getId();
                // The connected preferred row opens statistics, managed rows only log, and any
                // other row opens the edit screen with request code 1.
                if (VpnManager.getInstance().isConnected() && (preferredIndex == index - 1002)) {
                    CtxLog.b(LOG_TAG, "taking to statistics page as vpn is connected");
                    Intent startStatisticsIntent = new Intent(getContext(), StatisticsActivity.class);
                    startActivity(startStatisticsIntent);

                } else if (index - 1002 <= mdmConnectionCount) {
                    CtxLog.b(LOG_TAG, "edit on mdm connections not allowed: " + Integer.toString(index));
                } else {
                    CtxLog.b(LOG_TAG, "vpn not connected for this connection. clicked edit index : " + Integer.toString(index));
                    clickedText = (TextView) findInLayout(index);
                    String description = clickedText.getText().toString();
                    Intent startEditConnectionsIntent = new Intent(getContext(), EditConnectionsActivity.class);
                    startEditConnectionsIntent.putExtra("CONNECTION_INDEX", index);
                    startEditConnectionsIntent.putExtra("CONNECTION_DESC", description);
                    startActivityForResult(startEditConnectionsIntent, 1);
                }
            }
        });

        // Child order is what the rest of the code indexes: status icon 0, name text 1, edit icon
        // 2.
        tableRow.addView(imageView);
        tableRow.addView(TextView);
        tableRow.addView(imageView2);
        return tableRow;
    }

    /**
     * Looks ids up in the fragment's inflated view rather than the activity's.
     */
    private View findInLayout(int id) {
        return fragmentView.findViewById(id);
    }

    /**
     * Clears lastUsedProfile, and persists the empty value, only when neither the general lookup
     * nor the managed lookup finds it; an already empty name is left alone.
     */
    private void clearMissingLastProfile() {
        // Clear last used profile if it no longer exist
        if (!TextUtils.isEmpty(lastUsedProfile)) {
            ConnectionStore store = ConnectionStore.getInstance();
            Object profile = store.findProfile(lastUsedProfile);
            if (profile == null) {
                profile = store.findManagedProfile(lastUsedProfile);
                if (profile == null) {
                    CtxLog.g(LOG_TAG, "Last used profile no longer exist, clearing it");
                    lastUsedProfile = "";
                    prefs.edit().putString("LAST_USED_PROFILE", lastUsedProfile).apply();
                }
            }
        }
    }

    /**
     * Chooses what the switch connects to: lastUsedProfile if set. Otherwise, for a preferred user
     * row, it reads that row's CONNECTION key; for example, two managed rows and preferredIndex 4
     * read CONNECTION2. Failing that it uses defaultProfileName, or the managed profile at
     * position preferredIndex. The index found for the default name is only logged.
     */
    private void connectToDefaultProfile() {
        String profileName = lastUsedProfile;

        // Whenever lastUsedProfile is empty - connect to default profile which is indicated by preferredIndex
        if (TextUtils.isEmpty(profileName)) {
            if (preferredIndex > mdmConnectionCount) {
                profileName = prefs.getString("CONNECTION" + Integer.toString(preferredIndex - mdmConnectionCount), "");
            } else {
                if (TextUtils.isEmpty(defaultProfileName)) {
                    profileName = getProfileNameAt(preferredIndex);
                } else {
                    profileName = defaultProfileName;
                    int index = findProfileIndex(profileName);
                    CtxLog.g(LOG_TAG, "Default profile is at index "+index);
                }
            }
        }
        connectToVpn(profileName);
    }

    /**
     * Clears vpnDisconnectExpected so events from this new attempt are not taken as a managed
     * profile's removal. It records the name in a Crashlytics log and hands the connection to
     * VpnManager.
     */
    private void connectToVpn(String profileName) {
        CtxLog.g(LOG_TAG, "connect to VPN new");
        vpnDisconnectExpected = false ;
        FirebaseCrashlytics.getInstance().log("SPF: connectToVpn: " + profileName);
        VpnManager.getInstance().connectProfile(profileName);
    }

    private void disconnectVpn() {
        CtxLog.b(LOG_TAG ,"disconnecting vpn service");
        VpnManager.getInstance().disconnect();
    }

    /**
     * Replaces the status view at index 0 with a fresh ImageView, ticked or empty, instead of
     * updating the old one. When lastUsedProfile is a managed profile, the edit icon at index 2 is
     * shown while connected, where its click opens statistics for the preferred row, and made
     * invisible again on disconnect.
     */
    private void setRowConnectedIcon(TableRow connectionRow, boolean connected) {
        ImageView imageView = new ImageView (getContext());
        TableRow.LayoutParams params = new TableRow.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 0.15f);
        params.gravity = Gravity.START | Gravity.CENTER;
        imageView.setLayoutParams(params);
        int rowTextSetPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        if (connected) {
            imageView.setImageResource(R.drawable.ic_icon_connected);
        } else {
            imageView.setImageDrawable(null);
        }
        imageView.setPadding(rowTextSetPadding,rowTextSetPadding,0,rowTextSetPadding);

        View connectedIconView = connectionRow.getChildAt(0);
        connectionRow.removeViewAt(0);
        connectionRow.addView(imageView,0);

        if (isLastUsedConnected()) {
            View EditConnectionView = connectionRow.getChildAt(2);
            EditConnectionView.setVisibility(connected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Public entry to startAddConnection for callers outside the fragment, with the same policy
     * check.
     */
    public void addConnectionFromMenu(Context context) {
        startAddConnection(context);
    }

    private void onPreferredChanged()
    {
    }

    /**
     * Resets all row state because the view and its table are new each time: idCount 1002 so the
     * first row gets 1003, and the counts and preferredIndex at zero. It needs activityRef and
     * appContext from onAttach. Rows appear only once loadConnectionsAsync finishes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            CtxLog.b(LOG_TAG, "in onCreateView, saved instance state is not null");
            // Restores the flag written in onSaveInstanceState until the background load reads it
            // again.
            userConnectionsDisabled = savedInstanceState.getBoolean("DISABLEUSERCONNECTIONS");
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_start_page, container, false);
        fragmentView = view;

        idCount = 1002;
        vpnConnectionCount = 0;
        mdmConnectionCount = 0;
        vpnDisconnectExpected = false ;
        preferredIndex = 0;
        resources = getResources();
        switchDescription = resources.getString(R.string.icon_desc);

        connectionsTable = (TableLayout) findInLayout(R.id.tlConnections);
        separatorRow = (TableRow)findInLayout(R.id.tRowConnectionNote05);
        separatorRow.setVisibility(View.GONE);
        managedConnectionView = findInLayout(R.id.tviewManagedConnection);
        managedConnectionView.setVisibility(View.GONE);

        // Built with the activity, since a dialog needs an activity window.
        progressDialog = new ProgressDialog((Context) activityRef.get(), ProgressDialog.THEME_HOLO_LIGHT);

        //read prefs to determine the preferred connection and number of available connections
        prefs = getContext().getSharedPreferences("VPN_METADATA", 0);
        // These fields are static, so this read replaces whatever an earlier instance left in
        // them.
        lastUsedProfile = prefs.getString("LAST_USED_PROFILE", "");
        defaultProfileName = prefs.getString("DefaultProfileName", "");

        connectSwitch = (SwitchCompat) findInLayout(R.id.connectSwitch);

        // onPostExecute runs on the UI thread, which is busy running this method, so it cannot run
        // before onCreateView returns; connectingText and the other views are assigned by then.
        loadConnectionsAsync(appContext);

        connectingText = (TextView) findInLayout(R.id.tvConnecting);
        connectingText.setTextColor(Color.DKGRAY);

        // Receives the managed-profile broadcasts handled by ProfileBroadcastReceiver until
        // onDestroyView unregisters it.
        profileReceiver = new ProfileBroadcastReceiver();
        LocalBroadcastManager.getInstance(appContext).registerReceiver(profileReceiver,
                new IntentFilter("com.pelvaro.citrixvpn.ProfileBroadcast"));

        // Asks for READ_PHONE_STATE with request code 1. The answer goes to the activity's
        // permission callback, not to onActivityResult here.
        if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) activityRef.get(), new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        }

        CtxLog.g(LOG_TAG, "Initializing VPN Manager");
        // The callbacks hold only a weak reference to this fragment and check it on each call.
        VpnManager.getInstance().setUiCallbacks(createVpnCallback(new WeakReference<>(this)));

        return view;
    }

    /**
     * Reads the user-connection policy off the UI thread. Then, on the UI thread, it sets the
     * counts, builds the rows and wires the switch.
     */
    private void loadConnectionsAsync(Context context) {
        // Asynchronously load MDM and other settings
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void ... voids) {
                return loadSettingsInBackground(voids);
            }

            protected Void loadSettingsInBackground(Void[] voids) {
                userConnectionsDisabled = ConnectionStore.getInstance().isUserConnectionsDisabled();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                applyLoadedSettings(result);
            }
            protected void applyLoadedSettings(Void result) {
                super.onPostExecute(result);
                // The managed row count is the size of the store's whole profile collection.
                final int managedCount = ConnectionStore.getInstance().getProfiles().size();
                mdmConnectionCount = managedCount;

                // On first run it seeds a zero count and no preference, leaving the fields at
                // their onCreateView values.
                if (!prefs.contains("NUM_VPN_CONNECTIONS")) {
                    CtxLog.b(LOG_TAG, "no previous connections");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("NUM_VPN_CONNECTIONS", 0);
                    editor.putInt("PREF_CONNECTION_INDEX", 0);
                    editor.apply();
                } else {
                    CtxLog.b(LOG_TAG, "get stored settings");
                    vpnConnectionCount = prefs.getInt("NUM_VPN_CONNECTIONS", 0);
                    preferredIndex = prefs.getInt("PREF_CONNECTION_INDEX", 0);
                }

                loadExistingConnections();

                // The initial state is set before the listener is attached, so it triggers no
                // connect or disconnect.
                connectSwitch.setChecked(VpnManager.getInstance().isConnected());
                connectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // With nothing to connect to, switching on shows a dialog whose buttons
                        // turn the switch back off. The dialog offers an add button only when user
                        // connections are allowed.
                        if (preferredIndex == 0 && TextUtils.isEmpty(defaultProfileName) &&
                                TextUtils.isEmpty(lastUsedProfile)) {
                            if (isChecked) {
                                AlertDialog.Builder builder = createTitledDialog(resources.getString(R.string.noConnectionTitle),
                                        resources.getString(R.string.noConnectionMessage));
                                builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        CtxLog.b(LOG_TAG, "Pressed Ok. Dismiss Dialogue");
                                        buttonView.setChecked(false);
                                    }
                                });
                                if (!userConnectionsDisabled) {
                                    builder.setPositiveButton(R.string.addConnections, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            buttonView.setChecked(false);
                                            startAddConnection(context);
                                        }
                                    });
                                }
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        } else {
                            // When connected, only switching off acts, and it disconnects. When
                            // not connected, switching on starts connectToDefaultProfile and turns
                            // the switch straight back off; onConnected turns it on once the
                            // tunnel is up. The re-entrant call this causes lands in a branch that
                            // only logs.
                            if (VpnManager.getInstance().isConnected()) {
                                if (isChecked) {
                                    CtxLog.b(LOG_TAG, "duplicate switch check/uncheck");
                                } else {
                                    connectSwitch.setChecked(false);
                                    CtxLog.b(LOG_TAG, "switch off, Disconnect from VPN ");
                                    disconnectVpn();
                                }
                            } else {
                                if (isChecked) {
                                    CtxLog.b(LOG_TAG, "connect to vpn from switch");
                                    connectToDefaultProfile();
                                    connectSwitch.setChecked(false);
                                } else {
                                    CtxLog.b(LOG_TAG, "duplicate switch check/uncheck");
                                }
                            }
                        }
                    }
                });

                // The enabled state is set last, after the rows and listener are in place.
                updateSwitchEnabled();
            }
        };

        task.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        CtxLog.b(LOG_TAG, "onDestroyView called, unregistering receivers");
        // Undoes the receiver registration and the UI callbacks set in onCreateView; onResume sets
        // the callbacks again.
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(profileReceiver);

        VpnManager.getInstance().clearUiCallbacks();

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closes a visible progress dialog before the activity link goes away.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        activityRef.clear();
        // After this, paths that test appContext for null, such as saveProfileOnConfirm, skip
        // their work.
        appContext = null;
    }

    /**
     * Builds the VpnUiCallbacks through which VpnManager shows UI. Each method resolves the
     * fragment from the weak reference, and most return early, after logging, when the fragment or
     * its activity is gone.
     */
    private VpnManager.VpnUiCallbacks createVpnCallback(final WeakReference fragmentRef) {
        return new VpnManager.VpnUiCallbacks() {
            @Override
            public void dismissProgress() {
                VpnConnectionsFragment fragment = (VpnConnectionsFragment) fragmentRef.get();
                // Dismissed only while the activity is alive and not finishing.
                if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                    Activity activity = fragment.getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        fragment.progressDialog.dismiss();
                    }
                }
            }

            @Override
            public void requestPhoneStatePermission() {
                VpnConnectionsFragment fragment = (VpnConnectionsFragment) fragmentRef.get();
                if (fragment == null) {
                    CtxLog.Error(LOG_TAG, "Fragment is gone, can't display phone state permission required dialog");
                    return;
                }
                Activity activity = fragment.getActivity();
                if (activity == null) {
                    CtxLog.Error(LOG_TAG, "Activity is gone, can't display phone state permission required dialog");
                    return;
                }
                // Explains that the phone-state permission is needed; OK finishes the activity and
                // removes its task.
                AlertDialog.Builder builder = buildMessageDialog(activity, R.string.vpnConnectionSettingsMessage);
                builder.setPositiveButton(R.string.ok, (d, which) -> {
					activity.finishAndRemoveTask();
				});
                builder.create().show();
            }

            @Override
            public void showProgress(String msg) {
                VpnConnectionsFragment fragment = (VpnConnectionsFragment) fragmentRef.get();
                if (fragment == null)
                    return;

                Activity activity = fragment.getActivity();
                if (activity == null || activity.isFinishing())
                    return;

                // A dialog already showing is closed and reused with the new message. show is
                // posted with runOnUiThread, which runs it at once when already on the UI thread.
                if (fragment.progressDialog.isShowing()) {
                    fragment.progressDialog.dismiss();
                }
                fragment.progressDialog.setTitle(switchDescription);
                fragment.progressDialog.setMessage(msg);
                fragment.progressDialog.setIndeterminate(true);
                fragment.progressDialog.setCancelable(false);
                activity.runOnUiThread(() -> fragment.progressDialog.show());
            }

            @Override
            public void showMessage(int messageId) {
                VpnConnectionsFragment fragment = (VpnConnectionsFragment) fragmentRef.get();
                if (fragment == null) {
                    CtxLog.Error(LOG_TAG, "Fragment is gone, can't show message text, message was: " + appContext.getString(messageId));
                    return;
                }

                Activity activity = fragment.getActivity();
                if (activity == null || activity.isFinishing()) {
                    CtxLog.Error(LOG_TAG, "Activity is gone, can't show message text, message was: " + appContext.getString(messageId));
                    return;
                }

                // The message id is shown through VpnUtils against the live activity.
                VpnUtils.showMessage(activity, messageId);
            }

            @Override
            public void requestVpnPermission(Intent intent, VpnManager.ConfirmCallback callback) {
                VpnConnectionsFragment fragment = (VpnConnectionsFragment) fragmentRef.get();
                if (fragment == null) {
                    CtxLog.Error(LOG_TAG, "Fragment is gone, can't start VPN service");
                    return;
                }
                // Kept until handleVpnPermissionResult receives request code 3 and answers it.
                fragment.vpnPermissionCallback = callback;
                fragment.startActivityForResult(intent, 3);
                CtxLog.b(LOG_TAG, "after start vpn");
            }

            @Override
            public void startAuthActivity(Intent intent) {
                VpnConnectionsFragment fragment = (VpnConnectionsFragment) fragmentRef.get();
                if (fragment == null) {
                    CtxLog.Info(LOG_TAG, "Fragment has disappeared, can't ask for credentials");
                    return;
                }
                CtxLog.b(LOG_TAG, "start authentication activity");
                // Request code 1003 routes the result to handleLoginResult, which passes it back
                // to VpnManager.
                fragment.startActivityForResult(intent, 1003);
            }

            @Override
            public void showTransferPrompt(int shortText, int longText, VpnManager.ResultCallback callback) {
                VpnConnectionsFragment fragment = (VpnConnectionsFragment) fragmentRef.get();
                if (fragment == null) {
                    CtxLog.Error(LOG_TAG, "Fragment is gone, can't present transfer login dialog");
                    return;
                }
                // In always-on mode with transfer login enabled, the transfer is accepted without
                // showing the dialog.
                if (VpnManager.getInstance().isAlwaysOn() && FeatureFlags.Companion.getInstance().isTransferLoginEnabled()) {
                    CtxLog.Info(LOG_TAG, "Calling the transfer login callback in Always-On mode for manually started(?) VPN");
                    callback.onResult(true);
                    return;
                }
                CtxLog.Info(LOG_TAG, "Showing transfer login dialog");
                // shortText only seeds the title, which setTitle replaces right after; longText is
                // the message. Each button answers the callback once.
                AlertDialog.Builder builder = fragment.createTitledDialog(fragment.getString(shortText), fragment.getString(longText));
                builder.setTitle(R.string.transferLogonTitle);
                builder.setPositiveButton(R.string.transferAgree, (d, which) -> {
					callback.onResult(true);
				});
                builder.setNegativeButton(R.string.transferCancel, (d, which) -> {
					callback.onResult(false);
				});
                builder.create().show();
            }

            @Override
            public void showErrorDialog(int titleId, String message, int okId,
                                           DialogInterface.OnClickListener okListener,
                                           DialogInterface.OnClickListener cancelListener) {
                VpnConnectionsFragment fragment = (VpnConnectionsFragment) fragmentRef.get();
                if (fragment == null) {
                    CtxLog.Error(LOG_TAG, "Fragment is gone, can't present transfer login dialog");
                    return;
                }
                // Resets the switch and the tick before showing the error. The message is rendered
                // as compact HTML, and a cancel button is added only when a cancelListener is
                // given.
                connectSwitch.setChecked(false);
                clearConnectedIcon();
                AlertDialog.Builder builder = fragment.createTitledDialog(fragment.getString(titleId), message);
                builder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));
                builder.setTitle(titleId);
                builder.setPositiveButton(okId, okListener);
                if (cancelListener != null) {
                    builder.setNegativeButton(android.R.string.cancel, cancelListener);
                }
                builder.create().show();
            }

            @Override
            public void chooseClientCert(String[] keyTypes, Principal[] issuers, String hostName, int port, String alias, KeyChainAliasCallback callback) {
                VpnConnectionsFragment fragment = (VpnConnectionsFragment) fragmentRef.get();
                if (fragment == null) {
                    CtxLog.Error(LOG_TAG, "Fragment is gone, can't ask user to select client certificate");
                    return;
                }
                Activity activity = fragment.getActivity();
                if (activity == null || activity.isFinishing()) {
                    CtxLog.Error(LOG_TAG, "Activity is gone, can't ask user to select client certificate");
                    return;
                }
                CtxLog.g(LOG_TAG, "Before getting key chain");
                // The system key chooser reports the chosen alias, or null, to callback; alias
                // preselects an entry.
                KeyChain.choosePrivateKeyAlias(activity, callback, keyTypes, issuers, hostName, port, alias);
            }

            @Override
            public void confirmServerCertificate(X509Certificate[] chain,
                                             PinningTrustManager.UserResponse serverUserResponse) {
                VpnConnectionsFragment fragment = (VpnConnectionsFragment) fragmentRef.get();
                if (fragment == null) {
                    CtxLog.Error(LOG_TAG, "Fragment is gone, can't ask user to accept unknown server certificate");
                    // Declines the certificate when no fragment is left to ask the user.
                    serverUserResponse.onResponse(false);
                    return;
                }
                fragment.showServerCertDialog(chain, serverUserResponse);
            }
        };
    }

    /**
     * Posts the question to the UI thread; with no activity, the certificate is declined at once.
     */
    private void showServerCertDialog(X509Certificate[] chain,
                                      PinningTrustManager.UserResponse serverUserResponse) {
        Activity activity = getActivity();
        if (activity == null) {
            CtxLog.Warning(LOG_TAG, "Activity has disappeared, can't show unknown server cert accept dialog");
            serverUserResponse.onResponse(false);
            return;
        }
        activity.runOnUiThread(() -> acceptCertificateOnUi(activity, chain, serverUserResponse));
    }

    @Override
    public void onAlwaysOnChanged(boolean alwaysOn) {
        // Keeps the switch disabled for as long as always-on mode lasts.
        updateSwitchEnabled();
    }

    @Override
    public void onRevokedChanged(boolean revoked, boolean normalClose) {
        CtxLog.b(LOG_TAG, "VPN Disconnected");
        // When a managed change removed the connection in use, the disconnect is handled quietly.
        // Otherwise a pending reconnect keeps the connecting text visible, and without one the
        // text, switch and tick are cleared.
        if (vpnDisconnectExpected) {
            onConnectionDeletedByMdm();
            return;
        }

        updateSwitchEnabled();
        if (VpnManager.getInstance().hasPendingReconnect()) {
            if (!connectingText.isShown()) {
                connectingText.setVisibility(View.VISIBLE);
            }
        } else {
            connectingText.setVisibility(View.INVISIBLE);
            connectSwitch.setChecked(false);
            clearConnectedIcon();
        }
    }

    @Override
    public void onConnected(boolean alwaysOn) {
        // If the tunnel comes up after its managed profile was removed, the VPN service is stopped
        // and the UI is reset instead of shown as connected.
        if (vpnDisconnectExpected) {
            VpnController.getInstance().stopVpnService();
            onConnectionDeletedByMdm();
            return;
        }
        connectingText.setVisibility(View.INVISIBLE);
        updateSwitchEnabled();
        connectSwitch.setChecked(true);
        updateConnectedIcon(true);
    }

    // adjusts the connected icon (tick)
    private void updateConnectedIcon(boolean connected) {
        // The row is found by VpnManager's last used profile name, so nothing changes if no row
        // shows exactly that name. UI updates are skipped once the activity is gone or finishing.
        if (connected) {
            CtxLog.b(LOG_TAG, "setting connected icon(tick) as vpn is established");
        } else {
            CtxLog.b(LOG_TAG, "unset tick/connected icon as vpn is disconnected");
        }
        if (getActivity() != null && !getActivity().isFinishing()) {
            String profileName = VpnManager.getInstance().getLastUsedProfile();
            TableRow profileTableRow = findRowByProfile(profileName);
            if (profileTableRow != null) {
                setRowConnectedIcon(profileTableRow, connected);
            }
        } else {
            CtxLog.g(LOG_TAG, "Activity not connected, ignoring UI update");
        }
    }

    private void clearConnectedIcon() {
        updateConnectedIcon(false);
    }

    @Override
    public void onDisconnecting() {
        // Handled as a session timeout: the tick is cleared unless a managed removal is expected,
        // then the flag, connecting text and switch are reset and the timeout message is shown.
        CtxLog.Error(LOG_TAG, "VPN SessionTimedout");
        if (!vpnDisconnectExpected) {
            clearConnectedIcon();
        }
        vpnDisconnectExpected = false ;
        connectingText.setVisibility(View.INVISIBLE);
        connectSwitch.setChecked(false);
        showErrorDialog(getString(R.string.sessionTimedOutMessage));
    }

    @Override
    public void onConnecting() {
        // Handled as an unreachable server: the same reset runs, then the profile name wrapped in
        // bold tags is formatted into notReachableMessage and parsed as HTML before its text is
        // shown.
        CtxLog.Error(LOG_TAG, "VPN InvalidCookie - Error");
        if (!vpnDisconnectExpected) {
            clearConnectedIcon();
        }
        vpnDisconnectExpected = false ;
        connectingText.setVisibility(View.INVISIBLE);
        connectSwitch.setChecked(false);
        Object[] objects = new Object[1];
        objects[0] = "<b>"+lastUsedProfile+"</b>";
        String result = Html.fromHtml(String.format(getResources().getString(R.string.notReachableMessage), objects), Html.FROM_HTML_MODE_COMPACT).toString();

        showErrorDialog(result);
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onError(int errorCode) {
        // errorCode is only logged; the user sees the generic VPN error message.
        CtxLog.Error(LOG_TAG, " VPNError, errorcode = " + Integer.toString(errorCode));
        if (!vpnDisconnectExpected) {
            clearConnectedIcon();
        }
        vpnDisconnectExpected = false ;

        connectingText.setVisibility(View.INVISIBLE);
        connectSwitch.setChecked(false);
        showErrorDialog(getString(R.string.vpnErrorMessage));
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onShutdown() {
    }

    private void onConnectionDeletedByMdm() {

        // Last step when a managed change removed the active connection: it hides the connecting
        // text, turns the switch off and clears the expectation flag.
        CtxLog.Info(LOG_TAG, "Connection deleted by MDM");
        connectingText.setVisibility(View.INVISIBLE);
        vpnDisconnectExpected = false ;
        connectSwitch.setChecked(false);
    }

    private void dismissErrorDialog() {
        // Reached only while a dialog is tracked: from showErrorDialog after its null check, and
        // from the tracked dialog's OK button.
        errorDialog.dismiss();
        errorDialog = null;
    }

    private void onErrorDialogOk(DialogInterface dialog, int id) {
        dismissErrorDialog();
    }

    //Normal alertDialogs
    private void showErrorDialog(String message) {
        // Uses the activity as context and does nothing while detached or finishing. Any previous
        // error dialog is dismissed, so only the newest one stays.
        Activity parent = (Activity) activityRef.get();
        if (parent == null || parent.isFinishing()) {
            CtxLog.g(LOG_TAG, "Activity not connected, ignoring UI update");
            return;
        }
        if (errorDialog != null) {
            CtxLog.g(LOG_TAG, "An error dialog is already showing, dismissing it first");
            dismissErrorDialog();
        }
        AlertDialog.Builder dialogBuilder = createTitledDialog(parent,
                parent.getString(R.string.ConnectionErrorTitle), message);

        dialogBuilder.setPositiveButton(R.string.ok, this::onErrorDialogOk);
        errorDialog = dialogBuilder.show();
    }

    public void showCreateProfileConsent(String serverAddress, String profileName) {
        // Public entry that fills the profile-creation dialog with the standard consent text.
        String message = getString(R.string.create_vpn_profile_consent);
        showCreateProfileDialog(message, serverAddress, profileName);
    }

    private void saveProfileOnConfirm(String server, String profileName, DialogInterface dialog, int which) {
        // Skips when the fragment has been detached. Otherwise it saves through
        // AddConnectionActivity with server as both of the first two arguments, then adds a row
        // titled with the server string, not selected.
        if (appContext == null) {
            CtxLog.g(LOG_TAG, "Dialog detached from activity, skipping save profile.");
            return;
        }
        Context act = appContext.getApplicationContext();
        AddConnectionActivity.saveConnectionInfo(server, server, profileName, act);
        saveNewConnection(server, false);
    }

    public void showCreateProfileDialog(String message, String server, String profileName) {
        // Only agreeing saves; deny just closes the dialog.
        new AlertDialog.Builder(
                        new ContextThemeWrapper(getContext(), R.style.AppToolbarDialog))
                .setTitle(R.string.create_vpn_profile)
                .setPositiveButton(R.string.agreeDialog, (d, which) -> {
                    saveProfileOnConfirm(server, profileName, d, which);
                    return;
                })
                .setNegativeButton(R.string.deny, null)
                .setMessage(message)
                .show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void saveConnectionFromIntent(Intent data) {
        // A missing description extra stops the save; the connect-after flag defaults to false.
        String profileName = data.getStringExtra("com.citrixvpn.VPN_DESCRIPTION");
        if (profileName == null) {
            CtxLog.g(LOG_TAG, "Bad information for saving connection");
            return;
        }
        boolean connectAfter = data.getBooleanExtra("com.citrixvpn.CONNECT_AFTER_SAVE", false);
        saveNewConnection(profileName, connectAfter);
    }

    /**
     * Prepares the table for the first managed rows by switching the note text. When user rows
     * exist, it also shows the separators and moves both to just after the tRowConnectionNote03
     * row, with firstSeparator inserted last at the same index so it ends up above separatorRow.
     */
    private void arrangeManagedConnections() {
        ((TextView) findInLayout(R.id.tViewConnectionNote03)).setText(R.string.managedconnection);
        if (vpnConnectionCount > 0) {
            separatorRow.setVisibility(View.VISIBLE);
            managedConnectionView.setVisibility(View.VISIBLE);
            int index = connectionsTable.indexOfChild(findInLayout(R.id.tRowConnectionNote03)) + 1;
            connectionsTable.removeView(separatorRow);
            connectionsTable.addView(separatorRow, index);
            View firstSeparator = findInLayout(R.id.firstSeparator);
            connectionsTable.removeView(firstSeparator);
            connectionsTable.addView(firstSeparator, index);
        }
    }

    /**
     * Appends a user connection: it persists the next CONNECTION key and the new count, then adds
     * its row after the existing user rows with the next id. Example: without managed rows, the
     * third connection goes to index 5; with two managed rows and this as the first user row, it
     * goes to index 7, just after the separators.
     */
    private void saveNewConnection(String description, boolean activate) {
        TextView text = (TextView) findInLayout(R.id.tViewConnectionNote03);
        String textString = text.getText().toString();
        CtxLog.b(LOG_TAG, textString + ", saving new connection details");
        // Adjusts the note, or shows the separators, when this is the first user connection.
        if (mdmConnectionCount == 0 && vpnConnectionCount == 0) {
            (text).setText(R.string.connectionNote);
        } else if (mdmConnectionCount != 0 && vpnConnectionCount == 0) {
            separatorRow.setVisibility(View.VISIBLE);
            managedConnectionView.setVisibility(View.VISIBLE);
        }

        // The count comes from prefs rather than the field, so the key suffix follows the stored
        // list.
        vpnConnectionCount = prefs.getInt("NUM_VPN_CONNECTIONS", 0) + 1;
        idCount++;
        CtxLog.b(LOG_TAG, "debug, idCount : " + Integer.toString(idCount));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("NUM_VPN_CONNECTIONS", vpnConnectionCount);
        editor.putString("CONNECTION" + Integer.toString(vpnConnectionCount), description);
        editor.apply();

        connectionsTable = (TableLayout) findInLayout(R.id.tlConnections);
        TableRow connectionRow = createConnectionRow(getContext(), description, connectionsTable, idCount, activate);
        if (mdmConnectionCount == 0) {
            connectionsTable.addView(connectionRow, vpnConnectionCount + 2);
        } else {
            connectionsTable.addView(connectionRow, mdmConnectionCount + vpnConnectionCount + 4);
        }
        CtxLog.b(LOG_TAG, "added views");
	    reloadProfiles();
    }

    /**
     * Renames the edited row in place: the old name from the edit screen finds the row, and a
     * remembered profile follows the rename. The store is reloaded on every path, including when
     * the old name or the row is missing.
     */
    private void applyEditedConnection(Intent data) {
        String editedDescription = data.getStringExtra("EDITED_DESCRIPTION");
        String oddDescription = data.getStringExtra("com.pelvaro.citrixvpn.EditConnectionsActivity.ORIGINAL_DESC");
        if (oddDescription == null) {
            CtxLog.Error(LOG_TAG, "EditConnections did not return connection name to save");
            reloadProfiles();
            return;
        }
        if (lastUsedProfile.equalsIgnoreCase(oddDescription)) {
            lastUsedProfile = editedDescription;
            prefs.edit().putString("LAST_USED_PROFILE", lastUsedProfile).apply();
        }

        TableRow connectionRow = findRowByProfile(oddDescription);
        if (connectionRow == null) {
            reloadProfiles();
            return;
        }
        // Index 1 is the row's name text.
        View virtualChildAt1 = connectionRow.getVirtualChildAt(1);
        if (virtualChildAt1 instanceof TextView) {
            ((TextView) virtualChildAt1).setText(editedDescription);
        }
        reloadProfiles();
    }

    /**
     * Result 11 saves the new connection, and result 10 saves it and connects to it; 12 and cancel
     * only log. preferredIndex is persisted for every other code, including the two save codes.
     */
    private void handleAddResult(int resultCode, Intent data) {
        if (resultCode != 12 && resultCode != Activity.RESULT_CANCELED) {
            if (resultCode == 11) {
                saveConnectionFromIntent(data);
                // When nothing was preferred, the new connection's place among the user rows is
                // taken; that equals its overall position only when there are no managed rows.
                if (preferredIndex == 0) {
                    preferredIndex = vpnConnectionCount;
                    onPreferredChanged();
                }
            } else if (resultCode == 10) {
                // Set before saving, so the connect below uses the new name.
                lastUsedProfile = data.getStringExtra("com.citrixvpn.VPN_DESCRIPTION");
                saveConnectionFromIntent(data);
                // Grays the old top row. If a tunnel is up, it is only disconnected. Otherwise the
                // new row, last in order at position vpnConnectionCount + mdmConnectionCount (two
                // managed and three user rows give 5), becomes preferred and is connected.
                deactivateTopConnection();
                if(preferredIndex == 0) {
                    preferredIndex = vpnConnectionCount;
                    onPreferredChanged();
                    connectToVpn(lastUsedProfile);
                } else if (VpnManager.getInstance().isConnected()) {
                    CtxLog.b(LOG_TAG, "Disconnect From VPN");
                    disconnectVpn();
                } else {
                    preferredIndex = vpnConnectionCount + mdmConnectionCount;
                    onPreferredChanged();
                    connectToVpn(lastUsedProfile);
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("PREF_CONNECTION_INDEX", preferredIndex);
            editor.apply();
        } else {
            CtxLog.g(LOG_TAG, "User cancelled add connection");
        }
    }

    private void handleEditResult(int resultCode, Intent data) {
        // RESULT_OK renames the row, 1001 deletes it, and any other code is ignored.
        if (resultCode == Activity.RESULT_CANCELED) {
            CtxLog.g(LOG_TAG, "User cancelled edit connection");
        } else if (resultCode == Activity.RESULT_OK) {
            applyEditedConnection(data);
        } else if (resultCode == 1001) {
            handleDeleteResult(data);
        }
    }

    /**
     * Applies a deletion reported by the edit screen: it deletes the per-connection preferences
     * file and forgets the remembered profile if it matches. It then removes the row, renumbers
     * later ids, and updates the separators, note and preferredIndex as the long-press delete
     * does. rowIndex is used as a row id and falls back to 3 when the extra is missing.
     */
    private void handleDeleteResult(Intent data) {
        int rowIndex = data.getIntExtra("CONNECTION_INDEX", 3);
        String profileName = data.getStringExtra("com.pelvaro.citrixvpn.EditConnectionsActivity.ORIGINAL_DESC");

        if (profileName == null) {
            CtxLog.Error(LOG_TAG, "EditConnections did not return connection name to delete");
            reloadProfiles();
            return;
        }
        appContext.deleteSharedPreferences(VpnUtils.stripSlashes(profileName));
        if (lastUsedProfile.equalsIgnoreCase(profileName)) {
            lastUsedProfile = "";
        }
        CtxLog.b(LOG_TAG, "connToBeDeleted " + rowIndex + "preferred : " + preferredIndex);

        // The row is matched by exact name; when it is missing, only the store reload happens.
        TableRow connectionRow = findRowByProfile(profileName);
        if (connectionRow == null) {
            reloadProfiles();
            return;
        }
        int i;
        vpnConnectionCount--;
        idCount--;
        connectionsTable.removeView(connectionRow);
        // The count is already decremented, so the bound is the new last id, which the old last
        // row takes. Every row after rowIndex, managed or user, moves down one id.
        for (i = rowIndex; i <= mdmConnectionCount + vpnConnectionCount + 1002; i++) {
            ((TextView) findInLayout(i + 1)).setId(i);
            ((ImageView) findInLayout(i + 1)).setId(i);
        }
        if((vpnConnectionCount) == 0) {
            separatorRow.setVisibility(View.GONE);
            managedConnectionView.setVisibility(View.GONE);
        }

        // With no rows left, the add note shows and the preference is cleared. Deleting the
        // preferred row selects the top row, and deleting one above it moves the preference down;
        // for example, preferredIndex 3 with deleted id 1004 gives 2.
        if((vpnConnectionCount + mdmConnectionCount) == 0)
        {
            TextView text = (TextView) findInLayout(R.id.tViewConnectionNote03);
            (text).setText(R.string.addConnectionsNote);
            preferredIndex = 0;
        } else if (rowIndex == preferredIndex + 1002) {
            activateFirstConnection();
        } else if (rowIndex < preferredIndex + 1002) {
            preferredIndex--;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_CONNECTION_INDEX", preferredIndex);
        editor.apply();
        reloadProfiles();
    }

    private void handleLoginResult(int resultCode, Intent data) {
        // VpnManager receives every login result first; codes 1112 and 1113 also turn the switch
        // off.
        VpnManager.getInstance().onAuthInfoResult(resultCode, data);
        if (resultCode == 1112) {
            connectSwitch.setChecked(false);
        } else if (resultCode == 1113) {
            connectSwitch.setChecked(false);
        }
    }

    private void handleVpnPermissionResult(int resultCode) {
        // Answers the stored callback once, with whether permission was granted, and drops it so a
        // later result cannot answer it again.
        if (vpnPermissionCallback != null) {
            vpnPermissionCallback.onConfirm(resultCode == Activity.RESULT_OK);
            vpnPermissionCallback = null;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            // Ensure switch is in off state if the VPN permission is denied
            connectSwitch.setChecked(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes by the request codes this fragment starts: 2 add, 1 edit, 1003 login, 3 VPN
        // permission; anything else goes to the superclass.
        if (requestCode == 2) {
            handleAddResult(resultCode, data);
        } else if (requestCode == 1) {
            handleEditResult(resultCode, data);
        } else if (requestCode == 1003) {
            handleLoginResult(resultCode, data);
        } else if (requestCode == 3) {
            handleVpnPermissionResult(resultCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreateView, which reads both fields; the application context outlives the
        // activity.
        appContext = context.getApplicationContext();
        activityRef = new WeakReference<>(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the UI callbacks and the tunnel listener again on every resume, since
        // onDestroyView clears the callbacks, then refreshes the switch and connecting text.
        VpnManager.getInstance().setUiCallbacks(createVpnCallback(new WeakReference<>(this)));
        VpnManager.getInstance().setVpnListener(this);
	    refreshConnectionState();
    }

    /**
     * Touches the connecting text only while connected; a disconnected state leaves it as it was.
     */
    private void refreshConnectionState() {
        updateSwitchEnabled();
        if(VpnManager.getInstance().isConnected()) {
            if (VpnManager.getInstance().hasPendingReconnect()) {
                if (!connectingText.isShown()) {
                    connectingText.setVisibility(View.VISIBLE);
                }
            } else {
                connectingText.setVisibility(View.INVISIBLE);
            }
        }
    }
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        CtxLog.b(LOG_TAG, "onSaveInstanceState called, saving state info");
        // Read back in onCreateView when the fragment is recreated.
        savedInstanceState.putBoolean("DISABLEUSERCONNECTIONS", userConnectionsDisabled);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Applies managed-profile changes sent as local broadcasts, selected by the OPERATION extra: 1
     * adds profiles, 2 applies the user-connection policy, 3 replaces all managed profiles, 4
     * removes one and 5 removes all. Each operation keeps ids, counts and preferredIndex in step,
     * and every broadcast ends by persisting PREF_CONNECTION_INDEX and LAST_USED_PROFILE.
     */
    class ProfileBroadcastReceiver extends BroadcastReceiver {
        private final String logTag = ProfileBroadcastReceiver.class.getSimpleName();

        // Moves the ids of all user connection rows up by one to make room for a new MDM row
        private void shiftUserConnectionIds() {
            // Runs from the highest id down, so each view moves into an id just freed. Example:
            // with one managed and two user rows, 1005 becomes 1006, then 1004 becomes 1005,
            // leaving 1004 for the new managed row.
            for (int i = mdmConnectionCount + 1002 + vpnConnectionCount; i > mdmConnectionCount + 1002; i--) {
                View view = (TextView) findInLayout(i);
                int newId = i + 1;
                view.setId(newId);
                ((ImageView) findInLayout(i)).setId(newId);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int operation = intent.getIntExtra("OPERATION", 0);
            // The earlier flag is kept for operation 5, which shows the user rows again if they
            // had been hidden.
            boolean userConnectionsDisabledOld = userConnectionsDisabled;
            userConnectionsDisabled = ConnectionStore.getInstance().isUserConnectionsDisabled();
            defaultProfileName = ConnectionStore.getInstance().getDefaultProfileName();
            clearMissingLastProfile();
            if (operation == 1) {
                CtxLog.b(logTag, "Preferred connection Index " + preferredIndex);
                List<VpnProfile> profiles = (List<VpnProfile>) intent.getSerializableExtra("PROFILES");
                if (mdmConnectionCount == 0) {
                    arrangeManagedConnections();
                }
                int previousMdmCount = mdmConnectionCount;
                // With nothing remembered, the first new profile becomes the remembered one; the
                // list must hold at least one profile here.
                if (TextUtils.isEmpty(lastUsedProfile)) {
                    lastUsedProfile = profiles.get(0).getProfileName();
                }
                // Each new profile is appended after the existing managed rows: user ids shift up
                // first, then the row gets id mdmConnectionCount + 1002 and table index
                // mdmConnectionCount + 2, both after the increment. Only the first new profile can
                // be drawn as selected.
                for (int i = 0; i < profiles.size(); i++) {
                    CtxLog.b(logTag, "nMdmC : " + mdmConnectionCount);
                    shiftUserConnectionIds();
                    idCount++;
                    String connectionInfo = profiles.get(i).getProfileName();
                    CtxLog.b(logTag, "desVpn, in insert uri matcher : " + connectionInfo + "  " + profiles.get(i).isUserProfilesDisabled());
                    CtxLog.b(logTag, "added views");
                    mdmConnectionCount++;
                    TableRow connectionRow = createConnectionRow(getContext(), connectionInfo, connectionsTable, mdmConnectionCount + 1002,
                            i == 0 && connectionInfo.equalsIgnoreCase(lastUsedProfile));
                    connectionsTable.addView(connectionRow, mdmConnectionCount + 2);
                }
                if (userConnectionsDisabled) {
                    hideConnectionRows();
                }
                // While disconnected, a preferred user row keeps its selection and its position
                // rises by the number added; for example, two managed rows, preferredIndex 3 and
                // two added give 5. While connected, the first new managed row becomes preferred.
                // A preferred managed row is kept while connected and replaced by the first new
                // row otherwise.
                if (preferredIndex > previousMdmCount) {
                    if (!VpnManager.getInstance().isConnected()) {
                        preferredIndex = preferredIndex + profiles.size();
                    } else {
                        preferredIndex = previousMdmCount + 1;
                        onPreferredChanged();
                    }
                } else if (!VpnManager.getInstance().isConnected()) {
                    preferredIndex = previousMdmCount + 1;
                    onPreferredChanged();
                }
            } else if (operation == 2) {
                CtxLog.b(logTag, "Inside Update");
                CtxLog.b(logTag, "disableUserConnections: " + userConnectionsDisabled
                        + ", nVpnC: " + vpnConnectionCount + ", nMdmC: " + mdmConnectionCount);
                // Disabling hides the user rows and moves a preference that pointed at one to the
                // first managed row; enabling shows them again.
                if (userConnectionsDisabled) {
                    hideConnectionRows();
                    if (preferredIndex > mdmConnectionCount) {
                        preferredIndex = 1;
                        onPreferredChanged();
                    }
                } else {
                    showConnectionRows();
                    onPreferredChanged();
                }
            } else if (operation == 3) {
                // A preferred managed row will lose its profile, so the end of its tunnel is
                // expected and handled quietly.
                if (preferredIndex <= mdmConnectionCount) {
                    CtxLog.g(logTag, "MDM connection deleted");
                    vpnDisconnectExpected = true;
                }
                Collection<VpnProfile> profiles = (Collection<VpnProfile>) intent.getSerializableExtra("PROFILES");
                if (mdmConnectionCount == 0) {
                    arrangeManagedConnections();
                }
                // Managed rows sit from index 3 on, so removing index 3 once per row clears them
                // all.
                for (int i = 0; i < mdmConnectionCount; i++) {
                    connectionsTable.removeViewAt(3);
                }
                // User ids are renumbered to follow right after 1002. Example: with two managed
                // and two user rows, 1005 and 1006 become 1003 and 1004, and idCount ends at the
                // last user id.
                if (mdmConnectionCount > 0) {
                    idCount = 1002;
                    int i = mdmConnectionCount + 1002;
                    while (i < mdmConnectionCount + vpnConnectionCount + 1002) {
                        idCount++;
                        i++;
                        ((TextView) findInLayout(i)).setId(idCount);
                        ((ImageView) findInLayout(i)).setId(idCount);
                    }
                }
                mdmConnectionCount = 0;
                // Profiles are reinserted as in operation 1. When nothing was remembered, the
                // first one becomes both remembered and preferred.
                for (VpnProfile profile : profiles) {
                    if (TextUtils.isEmpty(lastUsedProfile)) {
                        lastUsedProfile = profile.getProfileName();
                        preferredIndex = 1;
                    }
                    String connectionInfo = profile.getProfileName();
                    CtxLog.b(logTag, "desVpn, in insert uri matcher : " + connectionInfo + "  " + profile.isUserProfilesDisabled());
                    CtxLog.b(logTag, "added views");
                    shiftUserConnectionIds();
                    idCount++;
                    mdmConnectionCount++;
                    TableRow connectionRow = createConnectionRow(getContext(), connectionInfo, connectionsTable, mdmConnectionCount + 1002,
                            connectionInfo.equalsIgnoreCase(lastUsedProfile));
                    connectionsTable.addView(connectionRow, mdmConnectionCount + 2);
                }
                if (userConnectionsDisabled) {
                    hideConnectionRows();
                } else {
                    showConnectionRows();
                }
            } else if (operation == 4) {
                CtxLog.b(logTag, "Preferred connection Index " + preferredIndex);
                String profileName = intent.getStringExtra("PROFILES");
                // The store has already dropped the profile, so its position comes from its row.
                TableRow removedRow = findRowByProfile(profileName);
                // The removed row's position, taken from its text id.
                int rowNo = removedRow.getChildAt(1).getId() - 1002;
                CtxLog.b(logTag, "rowNo =" + rowNo + "profileName" + profileName);
                idCount--;
                mdmConnectionCount--;
                connectionsTable.removeView(removedRow);
                // Ids after the removed row move down by one, as when a user row is deleted.
                for (int i = rowNo + 1002; i <= mdmConnectionCount + vpnConnectionCount + 1002; i++) {
                    ((TextView) findInLayout(i + 1)).setId(i);
                    ((ImageView) findInLayout(i + 1)).setId(i);
                }
                // Forgetting the remembered name here lets the write at the end of onReceive
                // persist the empty value.
                if (profileName.equalsIgnoreCase(lastUsedProfile)) {
                    lastUsedProfile = "";
                }
                if (vpnConnectionCount + mdmConnectionCount == 0) {
                    ((TextView) findInLayout(R.id.tViewConnectionNote03)).setText(R.string.addConnectionsNote);
                }
                if (userConnectionsDisabled) {
                    hideConnectionRows();
                    if (preferredIndex > mdmConnectionCount) {
                        preferredIndex = 1;
                        onPreferredChanged();
                    }
                } else {
                    showConnectionRows();
                }
                // Rows after the removed one moved up, so a preference below it drops by one. If
                // the removed row was preferred, a live tunnel on it is expected to end. Selection
                // then moves to the first user row when no managed rows remain, to the first
                // managed row when some do, or to none.
                if (preferredIndex > rowNo) {
                    CtxLog.b(logTag, "in del mdm connection");
                    preferredIndex = preferredIndex - 1;
                } else if (preferredIndex == rowNo) {
                    CtxLog.b(logTag, "in if part 1");
                    if (VpnManager.getInstance().isConnected()) {
                        CtxLog.g(logTag, "MDM deleted active connection");
                        vpnDisconnectExpected = true;
                    }
                    if (mdmConnectionCount == 0) {
                        if (vpnConnectionCount != 0) {
                            activateFirstConnectionAfterSeparator();
                            preferredIndex = 1;
                        } else {
                            preferredIndex = 0;
                        }
                    } else {
                        preferredIndex = 1;
                        onPreferredChanged();
                    }
                }
                // Once the last managed row is gone, the separators return to their place next to
                // managedConnectionView.
                if (mdmConnectionCount == 0) {
                    resetSeparatorLayout();
                    CtxLog.b(logTag, "in del mdm connection nMdmc 0");
                }
            } else if (operation == 5) {
                // Removes every managed row, then renumbers the user rows from 1003 as operation 3
                // does. The end of the tunnel is expected when a managed row was preferred.
                if (preferredIndex <= mdmConnectionCount) {
                    CtxLog.g(logTag, "All MDM connections deleted");
                    vpnDisconnectExpected = true;
                }
                idCount = idCount - mdmConnectionCount;
                int savedMdmConnectionCount = mdmConnectionCount;
                while (mdmConnectionCount > 0) {
                    connectionsTable.removeViewAt(3);
                    mdmConnectionCount--;
                }
                if (savedMdmConnectionCount > 0) {
                    idCount = 1002;
                    int i = savedMdmConnectionCount + 1002;
                    while (i < vpnConnectionCount + savedMdmConnectionCount + 1002) {
                        idCount++;
                        i++;
                        ((TextView) findInLayout(i)).setId(idCount);
                        ((ImageView) findInLayout(i)).setId(idCount);
                    }
                }
                mdmConnectionCount = 0;
                // If user connections were disabled before this broadcast, their rows are shown
                // again.
                if (userConnectionsDisabledOld) {
                    showConnectionRows();
                }
                if (vpnConnectionCount + mdmConnectionCount == 0) {
                    ((TextView) findInLayout(R.id.tViewConnectionNote03)).setText(R.string.addConnectionsNote);
                    preferredIndex = 0;
                } else if (vpnConnectionCount != 0) {
                    if (savedMdmConnectionCount != 0) {
                        resetSeparatorLayout();
                    }
                    // A connected user row stays preferred, its position reduced by the removed
                    // count; for example, three managed rows and preferredIndex 5 give 2.
                    // Otherwise the top row is selected.
                    if (preferredIndex > savedMdmConnectionCount && VpnManager.getInstance().isConnected()) {
                        preferredIndex = preferredIndex - savedMdmConnectionCount;
                    } else {
                        preferredIndex = 1;
                        activateFirstConnection();
                    }
                }
            }
            // Persisted after every operation, including an OPERATION value that matches none of
            // the branches.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("PREF_CONNECTION_INDEX", preferredIndex);
            editor.putString("LAST_USED_PROFILE", lastUsedProfile);
            editor.apply();
        }
    }
}
