/*
 * Keeps the process-wide map of TOTP tokens and persists them as JSON strings in the
 * TOKEN_METADATA preferences. loadTokens fills the map from preferences once, register and
 * unregister change it, and the find methods search it by key or by push tag. saveToken writes one
 * entry keyed by the token's label, the same key register uses.
 */
package com.pelvaro.citrixvpn.totp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvaro.worx.sdk.CtxLog;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public abstract class TotpRegistry {
	private static final String TAG = "TotpUtils";
	/**
	 * Concurrent map keyed by token id; getAll returns this same instance, so callers see later
	 * changes.
	 */
	private static Map tokens = new ConcurrentHashMap<>();

	public static void register(TotpInfo info) {
		tokens.put(info.getLabel(), info);
	}

	public static TotpInfo findByTag(String pushTag) {
		if (!TextUtils.isEmpty(pushTag)) {
			// several tags may be given, separated by "||"
			String[] separateTagsArray = pushTag.split(Pattern.quote("||"));
			// Tags are tried in order, and the first token matching any of them wins; for "a||||B"
			// the empty middle piece is skipped.
			for (String theTag : separateTagsArray) {
				if (!TextUtils.isEmpty(theTag)) {
					for (TotpInfo aToken : ((Collection<TotpInfo>) tokens.values())) {
						// Whitespace around a tag is ignored, and case does not matter.
						if (theTag.trim().equalsIgnoreCase(aToken.getPushTag())) {
							return aToken;
						}
					}
				}
			}
			CtxLog.Warning(TAG, MessageFormat.format("Token for tag [{0}] not found", pushTag));
		} else {
			CtxLog.Warning(TAG, "tag cannot be empty");
		}
		return null;
	}

	public static TotpInfo findByAccountAndServer(String accountName, String serverName) {
		TotpInfo result = null;

		// Only both empty is rejected; otherwise the id is account, "@" and server, so "me" and
		// "srv" give "me@srv".
		if (TextUtils.isEmpty(accountName) && TextUtils.isEmpty(serverName)) {
			CtxLog.Warning(TAG, MessageFormat.format("Either account or server must be specified, account={0}, server={1}", accountName, serverName));
		} else {
			String id = accountName + "@" + serverName;
			result = findById(id);
		}

		return result;
	}

	public static TotpInfo findById(String tokenId) {
		if (TextUtils.isEmpty(tokenId)) {
			CtxLog.Warning(TAG, MessageFormat.format("Either account or server must be specified, tokenId: {0}", tokenId));
			return null;
		}

		return (TotpInfo) tokens.get(tokenId);
	}

	public static Map getAll() {
		return tokens;
	}

	// true if at least one token has push enabled
	public static boolean hasAnyFlagged() {
		boolean result = false;

		for (TotpInfo aToken : (Collection<TotpInfo>) tokens.values()) {
			if (aToken.isPushEnabled()) {
				result = true;
				break;
			}
		}

		return result;
	}

	public synchronized static void loadTokens(Context context) {
		// Any entry, even one registered before loading, makes this return early, so preferences
		// are read only while the map is empty.
		if (!tokens.isEmpty()) {
			CtxLog.Info(TAG, "Tokens already loaded");
			return;
		}

		SharedPreferences tokenMetadata = context.getSharedPreferences("TOKEN_METADATA",
                Context.MODE_PRIVATE);

		SharedPreferences vpnMetadata = context.getSharedPreferences("VPN_METADATA", Context.MODE_PRIVATE);
		int numTokens = vpnMetadata.getInt("NUM_TOTP_TOKENS", 0);

		for (Map.Entry<String,?> entry : tokenMetadata.getAll().entrySet()) {
			// Only string values are parsed; other preference types are ignored.
			if (entry.getValue() instanceof String) {
				TotpInfo info = TotpInfo.fromJson((String) entry.getValue());

				// A corrupt entry gives null, which the map cannot hold: it is left out.
				if (info != null) {
					tokens.put(entry.getKey(), info);
				}
			}
		}
	}

	public static void unregister(String tokenId) {
		tokens.remove(tokenId);
	}

	public static void saveToken(Context context, TotpInfo token) {
		SharedPreferences tokenMetadata = context.getSharedPreferences("TOKEN_METADATA",
				Context.MODE_PRIVATE);

		// Keyed by label, so saving a token whose label already exists overwrites it.
		tokenMetadata.edit().putString(token.getLabel(), token.toJson()).apply();
	}

	public static void incrementTokenCount(Context context) {
		SharedPreferences vpnMetadata = context.getSharedPreferences("VPN_METADATA", Context.MODE_PRIVATE);
		int numTokens = vpnMetadata.getInt("NUM_TOTP_TOKENS", 0);

		// Starts from 0 when no count is stored, so the first call stores 1.
		vpnMetadata.edit().putInt("NUM_TOTP_TOKENS", ++numTokens).apply();
	}
}
