package app.vpn;

import app.util.VpnUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvaro.citrixvpn.VpnManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The app's profile repository. User connections are listed in VPN_METADATA (NUM_VPN_CONNECTIONS,
 * CONNECTION1..N), each with its own prefs file named by its description without slashes. Managed
 * profiles live in VpnProfileDatabase and here in memory; every change to them is told to the
 * connections list with a ProfileBroadcast (OPERATION 1 added, 2 updated, 3 replaced, 4 removed,
 * 5 all removed). Names match ignoring case, as the list does.
 */
public class ConnectionStore {
    private static ConnectionStore instance;

    private final Context context;
    private final VpnManager vpnManager;
    private final List<String> userConnections = new ArrayList<>();
    private final List<VpnProfile> managedProfiles = new ArrayList<>();
    /** DisableUserProfiles from the managed configuration; profiles can also disable them. */
    private boolean disableUserProfiles;

    private ConnectionStore(Context context, VpnManager vpnManager) {
        this.context = context.getApplicationContext();
        this.vpnManager = vpnManager;
    }

    /**
     * Must run before getInstance.
     */
    public static synchronized void initialize(Context context, VpnManager vpnManager) {
        instance = new ConnectionStore(context, vpnManager);
    }

    public static ConnectionStore getInstance() {
        return instance;
    }

    private SharedPreferences metadata() {
        return context.getSharedPreferences("VPN_METADATA", Context.MODE_PRIVATE);
    }

    /**
     * Reads the user connection list again; the connections list calls this after each change it
     * writes.
     */
    public synchronized void loadProfiles() {
        final SharedPreferences prefs = metadata();
        userConnections.clear();
        final int count = prefs.getInt("NUM_VPN_CONNECTIONS", 0);
        for (int i = 1; i <= count; i++) {
            userConnections.add(prefs.getString("CONNECTION" + i, ""));
        }
    }

    /**
     * Loads the profiles that an MDM client stored through the profile service.
     */
    public synchronized void loadUnmanagedProfiles() {
        managedProfiles.clear();
        managedProfiles.addAll(VpnProfileDatabase.getInstance(context).getAllProfiles());
    }

    /**
     * A managed profile (VpnProfile) or a user connection (its SharedPreferences) by name; managed
     * profiles come first. Null when neither has the name.
     */
    public synchronized Object findProfile(String name) {
        final VpnProfile profile = findManagedProfile(name);
        if (profile != null) {
            return profile;
        }
        for (String description : userConnections) {
            if (description.equalsIgnoreCase(name)) {
                return userPrefs(description);
            }
        }
        return null;
    }

    public synchronized VpnProfile findManagedProfile(String name) {
        for (VpnProfile profile : managedProfiles) {
            if (profile.getProfileName().equalsIgnoreCase(name)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * A managed profile or a user connection whose server is the same URL; null when none is.
     */
    public synchronized Object findByServer(String url) {
        for (VpnProfile profile : managedProfiles) {
            if (VpnUtils.isSameUrl(profile.getServerAddress(), url)) {
                return profile;
            }
        }
        for (String description : userConnections) {
            final SharedPreferences prefs = userPrefs(description);
            if (VpnUtils.isSameUrl(prefs.getString("spServer", ""), url)) {
                return prefs;
            }
        }
        return null;
    }

    private SharedPreferences userPrefs(String description) {
        return context.getSharedPreferences(VpnUtils.stripSlashes(description), Context.MODE_PRIVATE);
    }

    /**
     * The managed profiles, in the order the list shows them above the user connections.
     */
    public synchronized Collection<VpnProfile> getProfiles() {
        return new ArrayList<>(managedProfiles);
    }

    public synchronized boolean isUserConnectionsDisabled() {
        if (disableUserProfiles) {
            return true;
        }
        for (VpnProfile profile : managedProfiles) {
            if (profile.isUserProfilesDisabled()) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasPerAppProfiles() {
        for (VpnProfile profile : managedProfiles) {
            if (profile.isPerApp()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A lost gateway is reconnected when an Always-On profile is configured.
     */
    public synchronized boolean isReconnectEnabled() {
        for (VpnProfile profile : managedProfiles) {
            if (profile.isAlwaysOn()) {
                return true;
            }
        }
        return false;
    }

    public String getDefaultProfileName() {
        return metadata().getString("DefaultProfileName", "");
    }

    /**
     * The Settings switch, or BlockUntrustedServers of the managed configuration, whichever wrote
     * last. On by default.
     */
    public boolean isBlockUntrustedEnabled() {
        return metadata().getBoolean("UNTRUSTED_SERVER_SETTING", true);
    }

    /**
     * Takes the managed settings and tells whether any of them differs from what was in force.
     */
    public synchronized boolean settingsChanged(boolean blockUntrusted, boolean disableUserProfiles, String defaultProfileName) {
        if (blockUntrusted == isBlockUntrustedEnabled() && disableUserProfiles == this.disableUserProfiles
                && defaultProfileName.equals(getDefaultProfileName())) {
            return false;
        }
        this.disableUserProfiles = disableUserProfiles;
        metadata().edit().putBoolean("UNTRUSTED_SERVER_SETTING", blockUntrusted)
                .putString("DefaultProfileName", defaultProfileName).apply();
        return true;
    }

    public synchronized boolean profilesChanged(List profiles) {
        return !managedProfiles.equals(profiles);
    }

    /**
     * Stores the managed configuration's profiles in place of every stored profile.
     */
    public void saveProfiles(List profiles) {
        final VpnProfileDatabase database = VpnProfileDatabase.getInstance(context);
        database.deleteProfiles(null);
        for (Object profile : profiles) {
            database.saveProfile((VpnProfile) profile, true);
        }
        replaceProfiles(profiles);
    }

    // The methods below follow changes already written to VpnProfileDatabase.

    public synchronized void addProfiles(List<VpnProfile> profiles) {
        managedProfiles.addAll(profiles);
        notifyList(1, new ArrayList<>(profiles));
    }

    public synchronized void updateProfiles(List<VpnProfile> profiles) {
        for (VpnProfile profile : profiles) {
            final VpnProfile old = findManagedProfile(profile.getProfileName());
            if (old != null) {
                managedProfiles.set(managedProfiles.indexOf(old), profile);
            }
        }
        notifyList(2, null);
    }

    public synchronized void replaceProfiles(List<VpnProfile> profiles) {
        managedProfiles.clear();
        managedProfiles.addAll(profiles);
        if (profiles.isEmpty()) {
            notifyList(5, null);
        } else {
            notifyList(3, new ArrayList<>(profiles));
        }
        disconnectIfRemoved();
    }

    /**
     * Drops a managed profile, or a user connection whose list entries and prefs file the caller
     * has removed. Only the managed case is broadcast: the list removes user rows itself.
     */
    public synchronized void removeProfile(String name) {
        final VpnProfile profile = findManagedProfile(name);
        if (profile != null) {
            managedProfiles.remove(profile);
            notifyList(4, profile.getProfileName());
            disconnectIfRemoved();
            return;
        }
        for (int i = 0; i < userConnections.size(); i++) {
            if (VpnUtils.stripSlashes(userConnections.get(i)).equalsIgnoreCase(VpnUtils.stripSlashes(name))) {
                userConnections.remove(i);
                return;
            }
        }
    }

    private void notifyList(int operation, Serializable profiles) {
        final Intent intent = new Intent("com.pelvaro.citrixvpn.ProfileBroadcast");
        intent.putExtra("OPERATION", operation);
        if (profiles != null) {
            intent.putExtra("PROFILES", profiles);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        VpnUtils.initSolleNo(); // the changed profiles' pins apply from the next sign-in
    }

    /**
     * The list expects a connection on a managed profile that is gone to end.
     */
    private void disconnectIfRemoved() {
        final Object current = vpnManager.getCurrentProfile();
        if (current instanceof VpnProfile && vpnManager.isConnected()
                && findManagedProfile(((VpnProfile) current).getProfileName()) == null) {
            vpnManager.disconnect();
        }
    }
}
