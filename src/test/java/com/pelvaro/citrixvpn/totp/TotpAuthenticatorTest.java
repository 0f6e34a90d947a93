package com.pelvaro.citrixvpn.totp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.os.SystemClock;

import org.apache.commons.codec.binary.Base32;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

// Instrumenting the package lets the test set the clock the code reads (SystemClock.setCurrentTimeMillis).
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.pelvaro.citrixvpn.totp")
public class TotpAuthenticatorTest {
	private static final String SEED20 = "12345678901234567890";

	private static String base32(String seed, int length) {
		return new Base32().encodeAsString(seed.repeat(4).substring(0, length).getBytes(StandardCharsets.US_ASCII));
	}

	// RFC 6238 appendix B, with the app's secrets: base32 text, 30 s period.
	@Test
	public void codesMatchRfc6238Vectors() {
		long[][] vectors = {
			{59L, 94287082, 46119246, 90693936},
			{1111111109L, 7081804, 68084774, 25091201},
			{1234567890L, 89005924, 91819424, 93441116},
			{2000000000L, 69279037, 90698825, 38618901},
		};
		for (long[] v : vectors) {
			SystemClock.setCurrentTimeMillis(v[0] * 1000);
			assertEquals(v[1], TotpAuthenticator.generateAt(base32(SEED20, 20), 8, 30, "SHA1"));
			assertEquals(v[2], TotpAuthenticator.generateAt(base32(SEED20, 32), 8, 30, "SHA256"));
			assertEquals(v[3], TotpAuthenticator.generateAt(base32(SEED20, 64), 8, 30, "sha512"));
			assertEquals(v[1] % 1000000, TotpAuthenticator.generateAt(base32(SEED20, 20).toLowerCase(), 6, 30, "SHA1"));
		}
	}

	// A secret with no base32 characters is refused; the token list shows it as corrupted.
	@Test
	public void secretWithoutBase32IsRefused() {
		assertThrows(IllegalArgumentException.class, () -> TotpAuthenticator.generateAt("18-09!", 6, 30, "SHA1"));
	}
}
