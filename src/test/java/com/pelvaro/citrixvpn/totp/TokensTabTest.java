package com.pelvaro.citrixvpn.totp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import app.util.VpnUtils;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.ConnectionsTest;
import com.pelvaro.citrixvpn.MainActivity;
import com.pelvaro.citrixvpn.MainScreenTest;
import com.pelvaro.citrixvpn.qrcode.BarcodeCaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import keystore.AndroidKeyStoreProvider;

/**
 * The tokens tab from the app's start: the "+" menu scans a QR picture or opens the add screen; rows show the code,
 * copy it on tap, and the edit icon renames or deletes. The package is instrumented so the test sets the clock the
 * codes are made from (SystemClock.setCurrentTimeMillis).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pelvaro.citrixvpn.totp")
public class TokensTabTest {
	// RFC 6238's SHA1 seed "12345678901234567890" in base32.
	static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
	Application app;

	@Before
	public void setUp() {
		AndroidKeyStoreProvider.install();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
	}

	/** The main screen on the tokens tab. */
	static MainActivity tokensTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(1).performClick();
		idle();
		return main;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The "+" menu's item: fab_item1 scans a QR code, fab_item2 adds by hand. */
	static ShadowActivity.IntentForResult plus(MainActivity main, int item) {
		main.findViewById(R.id.add_new_item).performClick();
		main.findViewById(item).performClick();
		idle();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** Points the camera at a QR code of the text, scans it from the "+" menu and hands the result back. */
	static void scan(MainActivity main, String text) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
			}
		}
		File picture = File.createTempFile("qrcode", ".png");
		picture.deleteOnExit();
		ImageIO.write(image, "png", picture);
		System.setProperty("standin.camera.picture", picture.getPath());

		ShadowActivity.IntentForResult started = plus(main, R.id.fab_item1);
		assertEquals(BarcodeCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		Activity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, started.intent).setup().get();
		for (int i = 0; i < 100 && !scanner.isFinishing(); i++) {
			Thread.sleep(50);
			idle();
		}
		shadowOf(main).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		idle();
	}

	/** Runs the add/edit screen the tab started, with the given fields, pressing the given button. */
	static AddTotp fill(MainActivity main, ShadowActivity.IntentForResult started, String name, String secret, int button) {
		AddTotp screen = Robolectric.buildActivity(AddTotp.class, started.intent).setup().get();
		if (name != null) ((EditText) screen.findViewById(R.id.token_name)).setText(name);
		if (secret != null) ((EditText) screen.findViewById(R.id.token_secret)).setText(secret);
		screen.findViewById(button).performClick();
		if (screen.isFinishing()) {
			shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
			idle();
		}
		return screen;
	}

	/** The token list row whose name is the text, or null. */
	static View row(MainActivity main, String name) {
		View found = MainScreenTest.OnDevice.withText(main.getWindow().getDecorView(), name);
		return found == null ? null : (View) found.getParent().getParent();
	}

	static String code(View row) {
		return ((TextView) row.findViewById(R.id.totp_value)).getText().toString();
	}

	// Scan a token's QR picture: the row shows RFC 6238's code for the time, a tap copies it, the token survives a
	// restart, the edit icon renames it and then deletes it.
	@Test
	public void scannedTokenShowsCodeCopiesRenamesAndDeletes() throws Exception {
		SystemClock.setCurrentTimeMillis(59_000);
		MainActivity main = tokensTab();
		scan(main, "otpauth://totp/Example:alice@vpn.example.com?secret=" + SECRET + "&issuer=Example&digits=8");
		View row = row(main, "alice@vpn.example.com");
		assertNotNull(row);
		assertEquals("94287082", code(row));

		row.findViewById(R.id.totp_value).performClick();
		assertEquals("94287082", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

		// A restart: the registry in memory is gone, the list comes from the stored tokens.
		TotpRegistry.getAll().clear();
		SystemClock.setCurrentTimeMillis(1111111109_000L);
		main = tokensTab();
		row = row(main, "alice@vpn.example.com");
		assertEquals("07081804", code(row));
		// The credentials screen fills the second password through the same call.
		TotpInfo token = TotpRegistry.findById("alice@vpn.example.com");
		assertEquals("07081804", VpnUtils.generateTotp(new String(token.getDecryptedSecret(app)), token.getDigits(), token));

		row.findViewById(R.id.icon_edit).performClick();
		ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
		fill(main, edit, "work", null, R.id.token_save);
		assertNull(row(main, "alice@vpn.example.com"));
		row = row(main, "work@vpn.example.com");
		assertEquals("07081804", code(row));

		row.findViewById(R.id.icon_edit).performClick();
		fill(main, shadowOf(main).getNextStartedActivityForResult(), null, null, R.id.token_delete);
		assertNull(row(main, "work@vpn.example.com"));
		assertTrue(TotpRegistry.getAll().isEmpty());
	}

	// Add by hand: an empty name and a secret that is not base32 are refused; a good one shows its code; the same
	// name again asks to replace.
	@Test
	public void tokenAddedByHand() {
		SystemClock.setCurrentTimeMillis(1234567890_000L);
		MainActivity main = tokensTab();
		AddTotp screen = fill(main, plus(main, R.id.fab_item2), "", SECRET, R.id.token_save);
		assertEquals(app.getString(R.string.add_token_name_empty), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.token_save).performClick();
		((EditText) screen.findViewById(R.id.token_name)).setText("bob");
		((EditText) screen.findViewById(R.id.token_secret)).setText("18-09!");
		screen.findViewById(R.id.token_save).performClick();
		assertEquals(app.getString(R.string.add_token_secret_invalid), ShadowToast.getTextOfLatestToast());

		fill(main, plus(main, R.id.fab_item2), "bob", SECRET.toLowerCase(), R.id.token_save);
		assertEquals("005924", code(row(main, "bob")));

		fill(main, plus(main, R.id.fab_item2), "bob", "JBSWY3DPEHPK3PXP", R.id.token_save);
		android.app.AlertDialog ask = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.token_name_already_exists), shadowOf(ask).getMessage().toString());
		ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("742275", code(row(main, "bob")));
	}

	// Without a screen lock the scan is not offered: a dialog sends the user to the security settings.
	@Test
	public void scanAsksForScreenLockFirst() {
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
		MainActivity main = tokensTab();
		plus(main, R.id.fab_item1);
		shadowOf(main).clearNextStartedActivities();
		android.app.AlertDialog ask = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.enable_security_message), shadowOf(ask).getMessage().toString());
		ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(android.provider.Settings.ACTION_SECURITY_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	// With VPN_METADATA's AutoCreateVpnProfileOnTokenAdd on, a scanned token for a server with no connection offers
	// one: declined, none is made; accepted, the connections tab lists it under the server's name.
	@Test
	public void scannedTokenOffersConnection() throws Exception {
		app.getSharedPreferences("VPN_METADATA", 0).edit().putBoolean("AutoCreateVpnProfileOnTokenAdd", true).commit();
		MainActivity main = tokensTab();
		scan(main, "otpauth://totp/Example:carol@home.example.com?secret=" + SECRET);
		android.app.AlertDialog ask = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.create_vpn_profile_consent), shadowOf(ask).getMessage().toString());
		ask.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(0, app.getSharedPreferences("VPN_METADATA", 0).getInt("NUM_VPN_CONNECTIONS", 0));

		scan(main, "otpauth://totp/Example:alice@vpn.example.com?secret=" + SECRET);
		ask = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0).performClick();
		assertNotNull(ConnectionsTest.row(main, "vpn.example.com"));
		assertEquals("alice", app.getSharedPreferences("vpn.example.com", 0).getString("spUsername", ""));
	}

	/** The user scans a token whose account has a plus sign: its row shows the account as scanned. */
	@Test
	public void scannedTokenKeepsAPlusInItsAccount() throws Exception {
		MainActivity main = tokensTab();
		scan(main, "otpauth://totp/Example:alice+work@vpn.example.com?secret=" + SECRET + "&issuer=Example");
		assertNotNull(row(main, "alice+work@vpn.example.com"));
	}
}
