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
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.pelvaro.CitrixVPN.R;

import java.util.Collections;
import java.util.Properties;
import java.util.function.Supplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.vpn.ConnectionStore;
import app.vpn.VpnProfile;
import keystore.AndroidKeyStoreProvider;
import standin.gateway.GatewayServer;
import standin.gateway.SignInRoutes;
import standin.gateway.TunnelRoutes;

/** The steps of a connect from the main screen against the stand-in gateway, as the user takes them. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConnectSteps {
    protected GatewayServer gateway;
    protected SignInRoutes signIn;
    protected Activity main;
    /** Whether the phone-state permission is granted before the main screen opens (the device check asks it). */
    protected boolean phoneState = true;
    /** Whether the connection is a managed one (the device check needs one) rather than the user's. */
    protected boolean managed;

    /** Runs the main looper until the condition holds (background work goes on meanwhile). */
    protected static <T> T await(String what, Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("never came: " + what);
    }

    /** The stand-in gateway (users and further "name=value" settings), a user connection to it, and the main screen. */
    protected CompoundButton open(String users, String... more) throws Exception {
        AndroidKeyStoreProvider.install();
        Properties settings = new Properties();
        settings.setProperty("users", users);
        for (String setting : more) {
            settings.setProperty(setting.split("=", 2)[0], setting.split("=", 2)[1]);
        }
        gateway = TunnelRoutes.register(new GatewayServer(settings));
        signIn = new SignInRoutes(gateway);
        Context app = RuntimeEnvironment.getApplication();
        // The consent screens before a connect are another job's: granted here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        if (phoneState) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        if (managed) {
            VpnProfile profile = new VpnProfile();
            profile.setProfileName("Gateway");
            profile.setServerAddress(gateway.url());
            ConnectionStore.getInstance().saveProfiles(Collections.singletonList(profile));
        } else {
            app.getSharedPreferences("Gateway", 0).edit().putString("spServer", gateway.url())
                    .putString("spDescription", "Gateway").commit();
            app.getSharedPreferences("VPN_METADATA", 0).edit().putString("CONNECTION1", "Gateway")
                    .putInt("NUM_VPN_CONNECTIONS", 1).putInt("PREF_CONNECTION_INDEX", 1).commit();
            ConnectionStore.getInstance().loadProfiles(); // as the start loads a connection saved before
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return await("the switch", () -> (CompoundButton) main.findViewById(R.id.connectSwitch));
    }

    /** The dialog now showing, once its title or message holds the text. */
    protected AlertDialog dialog(int text) throws InterruptedException {
        String shown = RuntimeEnvironment.getApplication().getString(text);
        return await(shown, () -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && (shown.contentEquals(shadowOf(d).getTitle())
                    || String.valueOf(shadowOf(d).getMessage()).contains(shown)) ? d : null;
        });
    }

    /** Drawer → Settings → the "block untrusted servers" switch. */
    protected void blockUntrusted(boolean block) throws Exception {
        main.findViewById(R.id.nav_settings).performClick();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((CompoundButton) settings.findViewById(R.id.blockUntrustedSwitch)).setChecked(block);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The credentials screen the connect opens: fill it in and submit; its result goes back to the main screen. */
    protected void signIn(String user, String password) throws Exception {
        signIn(user, password, null);
    }

    /** As above; with password2 the screen must also ask for the second password. */
    protected void signIn(String user, String password, String password2) throws Exception {
        Activity auth = credentials();
        ((EditText) auth.findViewById(R.id.etUsername)).setText(user);
        ((EditText) auth.findViewById(R.id.etPassword)).setText(password);
        if (password2 != null) {
            assertEquals(View.VISIBLE, auth.findViewById(R.id.etToken_layout).getVisibility());
            ((EditText) auth.findViewById(R.id.etToken)).setText(password2);
        }
        answer(auth, R.id.authBtnLogIn);
    }

    /** The credentials screen the connect opens. */
    protected Activity credentials() throws Exception {
        Intent ask = await("the credentials screen", () -> shadowOf(main).getNextStartedActivity());
        assertEquals(AuthenticationActivity.class.getName(), ask.getComponent().getClassName());
        return Robolectric.buildActivity(AuthenticationActivity.class, ask).setup().get();
    }

    /** Clicks the credentials screen's button; the screen's result goes back to the main screen. */
    protected void answer(Activity auth, int button) {
        Intent ask = auth.getIntent();
        auth.findViewById(button).performClick();
        assertTrue(auth.isFinishing());
        shadowOf(main).receiveResult(ask, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
    }

    /** The VPN consent granted; answers the user whose session the started service carries. */
    protected String serviceUser() throws Exception {
        Intent consent = await("the VPN consent", () -> shadowOf(main).getNextStartedActivity());
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        Intent service = await("the VPN service", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        return signIn.user(service.getStringExtra("COOKIE").substring("NSC_AAAC=".length()));
    }
}
