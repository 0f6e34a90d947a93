/*
 * Drives managed VPN profiles end to end. A trusted MDM app calls the bound profile service,
 * in-process and through a raw binder transaction. Device restrictions, broadcast as changed, load
 * profiles through VpnApplication. Each test then checks the stored profiles, the service's result
 * codes and the order of rows on the main screen's connections table. setUp clears the
 * process-wide profile database and records each profile broadcast's OPERATION extra, so the first
 * test can check the full sequence of operations at its end.
 */
package com.pelvaro.citrixvpn.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.AppHolder;
import com.pelvaro.citrixvpn.ConnectionsTest;
import com.pelvaro.citrixvpn.MainActivity;
import com.pelvaro.citrixvpn.VpnApplication;
import com.pelvaro.citrixvpn.VpnManager;
import com.pelvaro.citrixvpn.VpnProfileService;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowAlertDialog;

import app.logging2.WorxLogAdapter;
import app.vpn.ConnectionStore;
import app.vpn.VpnProfile;
import app.vpn.VpnProfileDatabase;

/** Managed profiles, from the main screen; the always-on start after boot is in alwayson/AlwaysOnTest. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManagedProfilesTest {
    /**
     * The namespace attribute spliced into every VPNProfiles root element; the service's parser is
     * given documents in this namespace.
     */
    private static final String NS = " xmlns=\"http://www.pelvaro.com/CitrixVPN/VpnProfile\"";
    /**
     * OPERATION extras of profile broadcasts, in arrival order; 0 is stored if an intent lacks the
     * extra.
     */
    private final List<Integer> operations = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppHolder.Companion.getOrCreate(app, new WorxLogAdapter());
        ConnectionStore.initialize(app, VpnManager.getInstance());
        // The database helper is a process-wide singleton and outlives each test's app.
        VpnProfileDatabase.getInstance(app).deleteProfiles(null);
        // Registered on the local broadcast manager, so only broadcasts sent through it within
        // this process are recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                operations.add(intent.getIntExtra("OPERATION", 0));
            }
        }, new IntentFilter("com.pelvaro.citrixvpn.ProfileBroadcast"));
    }

    /** An MDM app with the given package, signed with a certificate the service trusts, calling now. */
    private void mdmAppCalls(String pkg, int uid) throws Exception {
        // The SHA-256 digest of this certificate is printed as lowercase hex. Masking with 0xff
        // maps each byte to 0..255, so each prints as exactly two digits; for example byte -1
        // becomes 255, "ff". The result is 64 characters.
        final Signature signature = new Signature(new byte[]{1, 2, 3, 4});
        final StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) {
            hex.append(String.format("%02x", b & 0xff));
        }
        // The real MDM vendors' signer digests stand in the table; the test app's takes the last.
        final Field allowed = VPNService.class.getDeclaredField("ALLOWED_SIGNATURES");
        // The field is private and static. The array element is overwritten in place, so
        // VPNService keeps its reference and sees the new entry.
        allowed.setAccessible(true);
        ((String[]) allowed.get(null))[2] = hex.toString();
        final PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[]{signature};
        // Installs the package with that signature, maps the uid to it, and sets the binder
        // calling uid. The service can then resolve the caller's package and signature from the
        // uid.
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
        ShadowBinder.setCallingUid(uid);
    }

    private static String profile(String name, String server, String extra) {
        return "<VPNProfile><ProfileName>" + name + "</ProfileName><ServerAddress>" + server + "</ServerAddress>"
                + extra + "</VPNProfile>";
    }

    /**
     * Wraps the value in a CustomParameters block with the single parameter IsAlwaysOnVpn.
     */
    private static String alwaysOn(String value) {
        return "<CustomParameters><Parameter><Name>IsAlwaysOnVpn</Name><Value>" + value
                + "</Value></Parameter></CustomParameters>";
    }

    /** This app made profile owner by a device-management app, before it starts. */
    @Implements(DevicePolicyManager.class)
    public static class ProfileOwner extends ShadowDevicePolicyManager {
        /**
         * Reports this app as an active admin and as profile owner, which the second test's
         * restrictions path relies on.
         */
        @Implementation
        protected List<ComponentName> getActiveAdmins() {
            return List.of(new ComponentName("com.pelvaro.CitrixVPN", "Admin"));
        }

        @Implementation
        protected boolean isProfileOwnerApp(String pkg) {
            return "com.pelvaro.CitrixVPN".equals(pkg);
        }
    }

    /** The main screen with one user connection, "Home". */
    private static Activity mainScreenWithHome() throws Exception {
        // Waits until VPN_METADATA holds NUM_VPN_CONNECTIONS, that is, until the screen has stored
        // its connection count. Started activities are cleared so later checks see only new ones.
        // Then "Home" is added and saved.
        final Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectionsTest.until(() -> RuntimeEnvironment.getApplication().getSharedPreferences("VPN_METADATA", 0).contains("NUM_VPN_CONNECTIONS"));
        shadowOf(main).clearNextStartedActivities();
        ConnectionsTest.add(main, "https://home.example", "Home", R.id.trSave);
        return main;
    }

    /** The row's place in the connections table; -1 when not shown. */
    private static int shownAt(Activity main, String name) {
        final View row = ConnectionsTest.row(main, name);
        // A row counts as shown only if its parent, the table row, is visible. The index is that
        // parent's position among tlConnections' children, so rows placed higher have smaller
        // numbers.
        return row == null || !((View) row.getParent()).isShown() ? -1
                : ((ViewGroup) main.findViewById(R.id.tlConnections)).indexOfChild((View) row.getParent());
    }

    @Test
    @Config(application = VpnApplication.class)
    public void mdmAppManagesProfilesShownInTheConnectionsTab() throws Exception {
        final Activity main = mainScreenWithHome();
        ConnectionStore.initialize(app, VpnManager.getInstance());
        mdmAppCalls("com.pelvaro.mdmclient", 10101);
        // onBind returns the service's binder. queryLocalInterface gives the in-process interface,
        // so these calls skip parceling, while the transact call further down goes through the
        // binder.
        final IBinder binder = Robolectric.buildService(VPNService.class).create().get().onBind(new Intent());
        final VpnProfileService service = (VpnProfileService) binder.queryLocalInterface(VpnProfileService.DESCRIPTOR);
        final ConnectionStore store = ConnectionStore.getInstance();

        // An empty Password takes no earlier text; "No" then "Yes" for always-on is one always-on profile.
        assertEquals(0, service.addProfiles("<VPNProfiles" + NS + ">"
                + profile("Work", "https://localhost:8443", "<Username>alice</Username><Password/>" + alwaysOn("No"))
                + profile("Lab", "https://lab.example", alwaysOn("Yes")) + "</VPNProfiles>"));
        // A profile with a name but no ServerAddress is rejected with code 1, and nothing named X
        // is added.
        assertEquals(1, service.addProfiles("<VPNProfiles" + NS + "><VPNProfile><ProfileName>X</ProfileName></VPNProfile></VPNProfiles>"));
        shadowOf(Looper.getMainLooper()).idle();
        // The tab shows both managed profiles above the user's connection.
        assertTrue(shownAt(main, "Work") > 0 && shownAt(main, "Lab") > shownAt(main, "Work"));
        assertTrue(shownAt(main, "Home") > shownAt(main, "Lab"));
        // The lowercase name still finds "Work", so findProfile matches regardless of case.
        final VpnProfile work = (VpnProfile) store.findProfile("work");
        assertEquals("alice", work.getUsername());
        assertNull(work.getPassword());
        assertFalse(work.isAlwaysOn());
        assertTrue(store.findManagedProfile("Lab").isAlwaysOn());
        // The default is "Work", the first managed profile added, even though "Lab" is the
        // always-on one.
        assertEquals("Work", store.getDefaultProfileName());

        // Code 0 for updating an existing managed profile, 3 for a name that is not managed; the
        // server change of "Lab" is checked just below.
        assertEquals(0, service.updateProfiles("<VPNProfiles" + NS + ">" + profile("Lab", "https://lab2.example", "") + "</VPNProfiles>"));
        assertEquals(3, service.updateProfiles("<VPNProfiles" + NS + ">" + profile("Gone", "https://x.example", "") + "</VPNProfiles>"));
        assertEquals("https://lab2.example", store.findManagedProfile("Lab").getServerAddress());

        // What the service lists validates again: replacing all with it keeps both profiles.
        final String listed = service.getAllProfiles();
        assertTrue(listed.contains("<ProfileName>Work</ProfileName>"));
        assertEquals(0, service.replaceAllProfiles(listed));
        // Only the two managed profiles are counted; the user's "Home" connection is not in this
        // database.
        assertEquals(2, VpnProfileDatabase.getInstance(app).countProfiles());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownAt(main, "Work") > 0 && shownAt(main, "Home") > shownAt(main, "Lab"));
        // A replace-all naming two always-on profiles is refused, and the listed profiles stay.
        assertThrows(IllegalStateException.class, () -> service.replaceAllProfiles("<VPNProfiles" + NS + ">"
                + profile("A", "https://a.example", alwaysOn("Yes")) + profile("B", "https://b.example", alwaysOn("Yes")) + "</VPNProfiles>"));
        // The listing is compared as an exact string, so the refused replace-all left neither
        // profile nor order changed.
        assertEquals(listed, service.getAllProfiles());

        // A remote caller's transaction: removeProfile("Lab"); its row goes.
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        // The token must match the descriptor for the service to accept the call. readException
        // rethrows any exception the service wrote to the reply; the int after it is the result
        // code.
        data.writeInterfaceToken(VpnProfileService.DESCRIPTOR);
        data.writeString("Lab");
        assertTrue(binder.transact(7, data, reply, 0));
        reply.readException();
        assertEquals(0, reply.readInt());
        assertNull(store.findProfile("Lab"));
        // Running the main looper lets the screen apply the profile broadcast before its rows are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, shownAt(main, "Lab"));
        assertTrue(shownAt(main, "Home") > shownAt(main, "Work"));

        // Another trusted MDM app is refused once the first one owns the profiles.
        mdmAppCalls("com.zenprise", 10102);
        // With a different calling uid the add returns 4 and the listing is empty, although the
        // signature check passes.
        assertEquals(4, service.addProfiles("<VPNProfiles" + NS + ">" + profile("Other", "https://o.example", "") + "</VPNProfiles>"));
        assertEquals("", service.getAllProfiles());

        // The owner removes them all: only the user's connection is left.
        ShadowBinder.setCallingUid(10101);
        assertEquals(0, service.removeAllProfiles());
        shadowOf(Looper.getMainLooper()).idle();
        // One OPERATION value per broadcast received over the whole test, 1 through 5 in order.
        assertEquals(List.of(1, 2, 3, 4, 5), operations);
        assertEquals(-1, shownAt(main, "Work"));
        // With no managed rows above it, "Home" is back at child index 3 of the table.
        assertEquals(3, shownAt(main, "Home"));
    }

    @Test
    @Config(application = VpnApplication.class, shadows = ProfileOwner.class)
    public void managedConfigurationAppliedWhenTheRestrictionsChange() throws Exception {
        final Activity main = mainScreenWithHome();
        // This bundle goes in bundle_profiles and gives a second profile, "Second", next to the
        // one built from the top-level keys.
        final Bundle extra = new Bundle();
        extra.putString("bundle_VPNProfileName", "Second");
        extra.putString("bundle_ServerAddress", "https://second.example");
        final Bundle restrictions = new Bundle();
        restrictions.putString("ServerAddress", "https://localhost:8443");
        restrictions.putString("VPNProfileName", "Managed");
        restrictions.putString("Username", "bob");
        restrictions.putBoolean("IsAlwaysOnVpn", true);
        // DisableUserProfiles hides "Home" and refuses adding a connection. BlockUntrustedServers
        // false is read back as isBlockUntrustedEnabled false.
        restrictions.putBoolean("DisableUserProfiles", true);
        restrictions.putBoolean("BlockUntrustedServers", false);
        restrictions.putParcelableArray("bundle_profiles", new Bundle[]{extra});
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);

        // The device-management app changes the restrictions; VpnApplication's receiver loads them.
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        final ConnectionStore store = ConnectionStore.getInstance();
        assertEquals("bob", store.findManagedProfile("Managed").getUsername());
        assertTrue(store.findManagedProfile("Managed").isAlwaysOn());
        assertFalse(store.isBlockUntrustedEnabled());
        assertEquals("Managed", store.getDefaultProfileName());
        // Two rows, "Managed" and "Second"; the user's "Home" connection is not among them.
        assertEquals(2, VpnProfileDatabase.getInstance(app).countProfiles());
        // The tab shows the managed profiles; the user's connection is hidden and adding one is refused.
        assertTrue(shownAt(main, "Managed") > 0 && shownAt(main, "Second") > 0);
        assertEquals(-1, shownAt(main, "Home"));
        main.findViewById(R.id.add_new_item).performClick();
        assertEquals(app.getString(R.string.user_connection_not_allowed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Opened again, the tab loads the same: managed rows, the user's hidden.
        final Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second screen loads on its own schedule, so the test waits until both managed rows are
        // visible.
        ConnectionsTest.until(() -> shownAt(again, "Managed") > 0 && shownAt(again, "Second") > 0);
        assertEquals(-1, shownAt(again, "Home"));
    }
}
