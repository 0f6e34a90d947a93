// Waits here, outside the compiled tests, until app/vpn/ConnectionStore.java compiles; then it moves to src/test/java.
package app.vpn;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.citrixvpn.VpnManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store's rules as the connection screens use them. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ConnectionStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Writes a user connection the way Add and the connections list do. */
    private void putUser(int n, String description, String server) {
        context.getSharedPreferences(description.replace("/", ""), 0).edit()
                .putString("spServer", server).putString("spDescription", description).commit();
        context.getSharedPreferences("VPN_METADATA", 0).edit().putString("CONNECTION" + n, description).commit();
    }

    private void addUser(int n, String description, String server) {
        putUser(n, description, server);
        context.getSharedPreferences("VPN_METADATA", 0).edit().putInt("NUM_VPN_CONNECTIONS", n).commit();
    }

    private static VpnProfile managed(String name, String server) {
        VpnProfile p = new VpnProfile();
        p.setProfileName(name);
        p.setServerAddress(server);
        return p;
    }

    @Test
    public void userAndManagedConnections() {
        ConnectionStore.initialize(context, VpnManager.getInstance());
        ConnectionStore store = ConnectionStore.getInstance();
        addUser(1, "Work", "https://gw.example");
        addUser(2, "Home", "https://home.example:8443");
        store.loadProfiles();

        // Add refuses a known description (any case) and a known server.
        assertTrue(store.findProfile("work") instanceof SharedPreferences);
        assertNotNull(store.findByServer("https://home.example:8443/"));
        assertNull(store.findProfile("Other"));

        // Rename "Work" to "Office": Edit rewrites its slot, the list reloads the store.
        putUser(1, "Office", "https://gw.example");
        store.loadProfiles();
        assertNull(store.findProfile("Work"));
        assertEquals("https://gw.example", ((SharedPreferences) store.findProfile("Office")).getString("spServer", ""));

        // Delete "Office": the list drops it from the store, then renumbers.
        store.removeProfile("Office");
        assertNull(store.findProfile("Office"));
        assertNotNull(store.findProfile("Home"));

        // Managed profiles come first, and an unchanged list is not saved again.
        store.saveProfiles(Arrays.asList(managed("Home", "https://mdm.example")));
        assertTrue(store.findProfile("Home") instanceof VpnProfile);
        assertFalse(store.profilesChanged(Collections.singletonList(managed("Home", "https://mdm.example"))));
        assertEquals(1, VpnProfileDatabase.getInstance(context).countProfiles());
    }

    @Test
    public void untrustedServerFlag() {
        ConnectionStore.initialize(context, VpnManager.getInstance());
        ConnectionStore store = ConnectionStore.getInstance();
        assertTrue(store.isBlockUntrustedEnabled());
        // The Settings switch writes the key; the store answers from it.
        context.getSharedPreferences("VPN_METADATA", 0).edit().putBoolean("UNTRUSTED_SERVER_SETTING", false).commit();
        assertFalse(store.isBlockUntrustedEnabled());
        // A managed configuration that blocks untrusted servers wins over the switch.
        assertTrue(store.settingsChanged(true, false, ""));
        assertTrue(store.isBlockUntrustedEnabled());
        assertFalse(store.settingsChanged(true, false, ""));
    }
}
