package com.pelvaro.citrixvpn.totp;

import org.apache.commons.codec.binary.Base32;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time passwords (RFC 6238) over HOTP (RFC 4226).
 */
public final class TotpAuthenticator {
	private static final int[] POWERS_OF_TEN = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

	private TotpAuthenticator() {
	}

	/**
	 * The code for the current time step. The seed is the base32 secret (any case), the period is
	 * in seconds and the algorithm is SHA1, SHA256 or SHA512. A seed that decodes to no key bytes
	 * throws IllegalArgumentException, as does an unknown algorithm.
	 */
	public static int generateAt(String seed, int digits, long period, String algorithm) {
		byte[] key = new Base32().decode(seed.toUpperCase(Locale.US));
		long counter = System.currentTimeMillis() / 1000 / period;

		byte[] hash;
		try {
			Mac mac = Mac.getInstance("Hmac" + algorithm.toUpperCase(Locale.US));
			mac.init(new SecretKeySpec(key, "RAW"));
			hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Cannot compute HMAC" + algorithm, e);
		}

		// Dynamic truncation: the low nibble of the last byte picks 4 bytes, read without the sign bit.
		int offset = hash[hash.length - 1] & 0x0f;
		int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;

		return binary % POWERS_OF_TEN[digits];
	}
}
