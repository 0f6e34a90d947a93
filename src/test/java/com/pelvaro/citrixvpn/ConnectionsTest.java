package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvaro.CitrixVPN.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.vpn.ConnectionStore;
import standin.keychain.KeyChainStandIn;

/** The connections tab's jobs, from the main screen as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The screen the activity started, created and shown. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    /** The finished screen's result, handed back to the screen that started it. */
    public static void back(Activity from, Activity to) {
        assertTrue(to.isFinishing());
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View row(Activity main, String name) {
        return MainScreenTest.OnDevice.withText(main.findViewById(R.id.tlConnections), name);
    }

    /** "+" on the connections tab, the fields typed, Save, then the save prompt's row. */
    public static Activity add(Activity main, String server, String name, int promptRow) throws Exception {
        main.findViewById(R.id.add_new_item).performClick();
        Activity add = next(main);
        ((EditText) add.findViewById(R.id.etServer)).setText(server);
        ((EditText) add.findViewById(R.id.etDescription)).setText(name);
        ((EditText) add.findViewById(R.id.etUsername)).setText("alice");
        assertTrue(add.findViewById(R.id.buttonSave).isEnabled());
        add.findViewById(R.id.buttonSave).performClick();
        if (promptRow != 0) {
            Activity prompt = next(add);
            prompt.findViewById(promptRow).performClick();
            back(add, prompt);
            back(main, add);
        }
        return add;
    }

    /** Long-press on a user row, then Edit or Delete in its menu. */
    public static void longPressMenu(Activity main, String name, int action) {
        assertTrue(row(main, name).performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(action).performClick();
    }

    @Test
    public void addEditPickCertificateSettingAndDeleteFromTheMainScreen() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> app.getSharedPreferences("VPN_METADATA", 0).contains("NUM_VPN_CONNECTIONS"));
        shadowOf(main).clearNextStartedActivities(); // the phone-state permission request

        add(main, "https://localhost:8443/vpn/index.html", "Work", R.id.trSave);
        // Home's screen is recreated (the device turns) while its save prompt shows; the user saves all the same.
        main.findViewById(R.id.add_new_item).performClick();
        ActivityController<AddConnectionActivity> home = Robolectric.buildActivity(AddConnectionActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ((EditText) home.get().findViewById(R.id.etServer)).setText("https://home.example");
        ((EditText) home.get().findViewById(R.id.etDescription)).setText("Home");
        home.get().findViewById(R.id.buttonSave).performClick();
        Activity prompt = next(home.get());
        home.recreate();
        prompt.findViewById(R.id.trSave).performClick();
        back(home.get(), prompt);
        back(main, home.get());
        assertNotNull(row(main, "Work"));
        assertNotNull(row(main, "Home"));
        SharedPreferences work = app.getSharedPreferences("Work", 0);
        assertEquals("https://localhost:8443", work.getString("spServer", ""));

        // An empty server and a known name are refused with their messages.
        add(main, " ", "Other", 0);
        assertEquals(app.getString(R.string.emptyServerWarning), ShadowToast.getTextOfLatestToast());
        add(main, "https://other.example", "work", 0);
        assertEquals(app.getString(R.string.duplicateDescriptionWarning), ShadowToast.getTextOfLatestToast());

        // A sign-in that asked for a client certificate left an alias on the connection, since removed from the device.
        work.edit().putString("spCertAlias", "removed").commit();
        longPressMenu(main, "Work", R.id.tvEditAction);
        Activity edit = next(main);
        ((EditText) edit.findViewById(R.id.etDescription)).setText("Office");
        ((EditText) edit.findViewById(R.id.etUsername)).setText("bob");
        // The certificate row opens the list; the user adds the KeyChain's certificate, picks it and saves.
        edit.findViewById(R.id.certRow).performClick();
        until(() -> shadowOf(edit).peekNextStartedActivity() != null);
        Activity certs = next(edit);
        ListView list = certs.findViewById(R.id.custom_list1);
        Thread.sleep(200); // the list's first load finds no certificate for the removed alias
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getCount());
        MainScreenTest.OnDevice.withText(certs.getWindow().getDecorView(), app.getString(R.string.add_new_item)).performClick();
        until(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        certs.findViewById(R.id.buttonSave).performClick();
        back(edit, certs);
        edit.findViewById(R.id.buttonSave).performClick();
        back(main, edit);
        assertNull(row(main, "Work"));
        assertNotNull(row(main, "Office"));
        SharedPreferences office = app.getSharedPreferences("Office", 0);
        assertEquals("bob", office.getString("spUsername", ""));
        assertEquals(KeyChainStandIn.ALIAS, office.getString("spCertAlias", ""));
        assertEquals("Issuer: vpn-user", office.getString("spCertOption", ""));
        assertEquals(1, office.getInt("ALIAS_LIST_size", 0));

        // The Settings switch lets untrusted servers through.
        main.findViewById(R.id.nav_settings).performClick();
        Activity settings = next(main);
        ((CompoundButton) settings.findViewById(R.id.blockUntrustedSwitch)).setChecked(false);
        assertFalse(ConnectionStore.getInstance().isBlockUntrustedEnabled());

        // Started again, the app shows what was left. Edit's delete button removes the first, the menu's Delete the other.
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> row(again, "Office") != null && row(again, "Home") != null);
        shadowOf(again).clearNextStartedActivities();
        longPressMenu(again, "Office", R.id.tvEditAction);
        Activity edit2 = next(again);
        MainScreenTest.OnDevice.withText(edit2.getWindow().getDecorView(), app.getString(R.string.deleteConnection)).performClick();
        Activity confirm = next(edit2);
        confirm.findViewById(R.id.trDelConnection).performClick();
        back(edit2, confirm);
        back(again, edit2);
        assertNull(row(again, "Office"));
        longPressMenu(again, "Home", R.id.tvDeleteAction);
        assertNull(row(again, "Home"));
        SharedPreferences metadata = app.getSharedPreferences("VPN_METADATA", 0);
        assertEquals(0, metadata.getInt("NUM_VPN_CONNECTIONS", -1));
        assertFalse(metadata.contains("CONNECTION1"));
    }
}
