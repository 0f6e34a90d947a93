package com.pelvaro.citrixvpn.totp;

import static com.pelvaro.citrixvpn.totp.TokensTabTest.idle;
import static com.pelvaro.citrixvpn.totp.TokensTabTest.row;
import static com.pelvaro.citrixvpn.totp.TokensTabTest.scan;
import static com.pelvaro.citrixvpn.totp.TokensTabTest.tokensTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.MainActivity;
import com.pelvaro.citrixvpn.SettingsActivity;
import com.pelvaro.citrixvpn.VpnManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import app.vpn.ConnectionStore;
import keystore.AndroidKeyStoreProvider;
import standin.PushServer;

/**
 * Push tokens from the tokens tab against the push-server stand-in: a scanned QR with code= registers this device,
 * sign-in requests arrive as notification 401, Allow answers with the token's code, Deny sends nothing, a removal QR
 * deletes the token.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {
	Application app;

	@Before
	public void setUp() {
		AndroidKeyStoreProvider.install();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// The store is made once per process; this test's app holds the Settings switch it reads.
		ConnectionStore.initialize(app, VpnManager.getInstance());
	}

	/** Runs the main looper until the condition holds, accepting the stand-in server's certificate when asked. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && shadowOf(dialog).getTitle().toString()
					.equals(RuntimeEnvironment.getApplication().getString(R.string.certNotTrustedDialogTitle))) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
		}
		assertTrue(done.getAsBoolean());
	}

	static boolean shown(String message) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
	}

	Notification notification401() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(401);
	}

	@Test
	public void pushTokenRegistersAnswersSignInsAndIsRemoved() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("secret.c1", TokensTabTest.SECRET);
		try (PushServer server = new PushServer(settings)) {
			String host = server.url().substring("https://".length());
			String uri = "otpauth://totp/Example:alice@" + host + "?secret=" + TokensTabTest.SECRET + "&issuer=Example&code=c1";
			MainActivity main = tokensTab();
			// Untrusted servers are blocked by default: the registration fails with a message and no token.
			scan(main, uri);
			await(() -> shown(app.getString(R.string.push_registration_failed)));
			assertTrue(TotpRegistry.getAll().isEmpty());

			// Settings: allow untrusted servers; the scan now asks about the certificate and registers.
			main.findViewById(R.id.nav_settings).performClick();
			Activity settingsScreen = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
			settingsScreen.findViewById(R.id.blockUntrustedSwitch).performClick();
			scan(main, uri);
			await(() -> row(main, "alice@" + host) != null);
			assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), server.handles.get("c1"));

			// A sign-in request: notification 401, Allow, the device credential, the token's code reaches the server.
			String context = server.requestSignIn("c1", "totp", null);
			assertNotNull(context);
			notification401().actions[0].actionIntent.send();
			idle();
			Intent push = shadowOf(app).getNextStartedActivity();
			PushNotificationActivity screen = Robolectric.buildActivity(PushNotificationActivity.class, push).setup().get();
			screen.findViewById(R.id.allow).performClick();
			ShadowActivity.IntentForResult credential = shadowOf(screen).getNextStartedActivityForResult();
			shadowOf(screen).receiveResult(credential.intent, Activity.RESULT_OK, null);
			await(() -> !server.answers.isEmpty());
			assertEquals(List.of(context + "=" + server.answers.get(0).split("=")[1].split(" ")[0] + " ok"), server.answers);

			// Deny sends nothing.
			shadowOf(app).clearNextStartedActivities();
			server.requestSignIn("c1", "totp", null);
			notification401().actions[1].actionIntent.send();
			idle();
			assertNull(shadowOf(app).getNextStartedActivity());
			assertEquals(1, server.answers.size());

			// An "otp" message is answered with its own code on Allow.
			context = server.requestSignIn("c1", "otp", null);
			notification401().actions[0].actionIntent.send();
			await(() -> server.answers.size() == 2);
			assertTrue(server.answers.get(1), server.answers.get(1).startsWith(context + "=") && server.answers.get(1).endsWith(" ok"));

			// The removal QR, with a removal code the server issued for this device, deletes the token; the server
			// drops the handle, so a sign-in request reaches no notification.
			String handle = server.handles.get("c1");
			scan(main, uri.replace(TokensTabTest.SECRET, "DUMMYCODEFORREMV").replace("code=c1", "code=" + server.removalCode(handle)));
			await(() -> row(main, "alice@" + host) == null);
			assertTrue(TotpRegistry.getAll().isEmpty());
			assertFalse(server.handles.containsValue(handle));
			app.getSystemService(NotificationManager.class).cancelAll();
			assertNull(server.requestSignIn("c1", "totp", null));
			idle();
			assertNull(notification401());
		}
	}

	/** The user leaves the tokens screen while the server's certificate prompt is on its way: the registration fails. */
	@Test
	public void certificatePromptForALeavingScreenIsRefused() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("secret.c1", TokensTabTest.SECRET);
		try (PushServer server = new PushServer(settings)) {
			String host = server.url().substring("https://".length());
			MainActivity main = tokensTab();
			main.findViewById(R.id.nav_settings).performClick();
			Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get()
					.findViewById(R.id.blockUntrustedSwitch).performClick();
			scan(main, "otpauth://totp/Example:alice@" + host + "?secret=" + TokensTabTest.SECRET + "&issuer=Example&code=c1");
			main.finish();
			await(() -> shown(app.getString(R.string.push_registration_failed)));
			assertTrue(TotpRegistry.getAll().isEmpty());
		}
	}
}
