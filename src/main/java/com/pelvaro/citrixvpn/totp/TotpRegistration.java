/*
 * Removes a stored token from both preferences and the in-memory registry, and turns any parsing
 * failure into an IOException.
 */
package com.pelvaro.citrixvpn.totp;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.pelvaro.worx.sdk.CtxLog;

import java.io.IOException;

public abstract class TotpRegistration {
	public static boolean removeToken(Context context, String tokenId) {
		SharedPreferences tokenMetadata = context.getSharedPreferences("TOKEN_METADATA", Context.MODE_PRIVATE);

		TotpInfo token = TotpRegistry.findById(tokenId);

		// An id unknown to the registry leaves the stored preferences untouched and returns false.
		if (token == null) {
			CtxLog.Error("TotpRegistration", "Failed to find token " + tokenId);

			return false;
		}

		// apply updates the preferences in memory at once and writes to disk in the background.
		tokenMetadata.edit().remove(tokenId).apply();

		TotpRegistry.unregister(tokenId);

		return true;
	}

	public static TotpInfo loadToken(ContextWrapper wrapper, String data) throws IOException {
		try {
			return TotpInfo.parseWrapped(wrapper, data);
		}
		catch (Exception e) {
			throw new IOException(e);
		}
	}
}
