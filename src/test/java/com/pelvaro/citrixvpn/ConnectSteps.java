package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.pelvaro.CitrixVPN.R;

import java.util.Properties;
import java.util.function.Supplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.vpn.ConnectionStore;
import keystore.AndroidKeyStoreProvider;
import standin.gateway.GatewayServer;
import standin.gateway.SignInRoutes;
import standin.gateway.TunnelRoutes;

/** The steps of a connect from the main screen against the stand-in gateway, as the user takes them. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectSteps {
    GatewayServer gateway;
    SignInRoutes signIn;
    Activity main;

    /** Runs the main looper until the condition holds (background work goes on meanwhile). */
    static <T> T await(String what, Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("never came: " + what);
    }

    /** The stand-in gateway, a user connection to it, and the main screen. */
    CompoundButton open(String users) throws Exception {
        AndroidKeyStoreProvider.install();
        Properties settings = new Properties();
        settings.setProperty("users", users);
        gateway = TunnelRoutes.register(new GatewayServer(settings));
        signIn = new SignInRoutes(gateway);
        Context app = RuntimeEnvironment.getApplication();
        // The consent screens before a connect are another job's: granted here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_PHONE_STATE);
        app.getSharedPreferences("Gateway", 0).edit().putString("spServer", gateway.url())
                .putString("spDescription", "Gateway").commit();
        app.getSharedPreferences("VPN_METADATA", 0).edit().putString("CONNECTION1", "Gateway")
                .putInt("NUM_VPN_CONNECTIONS", 1).putInt("PREF_CONNECTION_INDEX", 1).commit();
        ConnectionStore.getInstance().loadProfiles(); // as the start loads a connection saved before
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return await("the switch", () -> (CompoundButton) main.findViewById(R.id.connectSwitch));
    }

    /** The dialog now showing, once its title or message holds the text. */
    AlertDialog dialog(int text) throws InterruptedException {
        String shown = RuntimeEnvironment.getApplication().getString(text);
        return await(shown, () -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && (shown.contentEquals(shadowOf(d).getTitle())
                    || String.valueOf(shadowOf(d).getMessage()).contains(shown)) ? d : null;
        });
    }

    /** Drawer → Settings → the "block untrusted servers" switch. */
    void blockUntrusted(boolean block) throws Exception {
        main.findViewById(R.id.nav_settings).performClick();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((CompoundButton) settings.findViewById(R.id.blockUntrustedSwitch)).setChecked(block);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The credentials screen the connect opens: fill it in and submit; its result goes back to the main screen. */
    void signIn(String user, String password) throws Exception {
        Intent ask = await("the credentials screen", () -> shadowOf(main).getNextStartedActivity());
        assertEquals(AuthenticationActivity.class.getName(), ask.getComponent().getClassName());
        Activity auth = Robolectric.buildActivity(AuthenticationActivity.class, ask).setup().get();
        ((EditText) auth.findViewById(R.id.etUsername)).setText(user);
        ((EditText) auth.findViewById(R.id.etPassword)).setText(password);
        auth.findViewById(R.id.authBtnLogIn).performClick();
        assertTrue(auth.isFinishing());
        shadowOf(main).receiveResult(ask, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
    }
}
