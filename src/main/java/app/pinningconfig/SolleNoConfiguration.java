package app.pinningconfig;

import android.net.Uri;
import android.text.TextUtils;

import app.pinconfig.PinConfig;
import app.pinconfig.PublicKeyPin;
import app.vpn.VpnProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pin configurations of the managed profiles, by the host of each profile's server. A profile's
 * pinning config (ServerCertificatePins) reads
 * {"pins": ["base64 SHA-256 of the SubjectPublicKeyInfo", ...], "expirationDate": "yyyy-MM-dd", "enforcePinning": true};
 * expirationDate is optional (no expiry) and enforcePinning defaults to true.
 */
public final class SolleNoConfiguration {

    private final Map<String, PinConfig> pinConfigs;

    private SolleNoConfiguration(Map<String, PinConfig> pinConfigs) {
        this.pinConfigs = pinConfigs;
    }

    /**
     * A pin that is not a SHA-256 digest throws IllegalArgumentException.
     */
    public static SolleNoConfiguration parse(Collection profiles) throws JSONException {
        Map<String, PinConfig> configs = new HashMap<>();
        if (profiles != null) {
            for (Object item : profiles) {
                VpnProfile profile = (VpnProfile) item;
                if (TextUtils.isEmpty(profile.getPinningConfig())) {
                    continue;
                }
                JSONObject json = new JSONObject(profile.getPinningConfig());
                JSONArray array = json.getJSONArray("pins");
                Set<PublicKeyPin> pins = new HashSet<>();
                for (int i = 0; i < array.length(); i++) {
                    pins.add(new PublicKeyPin(array.getString(i)));
                }
                Date expiration = null;
                String date = json.optString("expirationDate", "");
                if (!date.isEmpty()) {
                    try {
                        expiration = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
                    } catch (ParseException e) {
                        throw new JSONException("Bad expirationDate: " + date);
                    }
                }
                configs.put(hostOf(profile.getServerAddress()),
                        new PinConfig(pins, expiration, json.optBoolean("enforcePinning", true)));
            }
        }
        return new SolleNoConfiguration(configs);
    }

    private static String hostOf(String server) {
        String host = Uri.parse(server.contains("://") ? server : "https://" + server).getHost();
        return host != null ? host.toLowerCase(Locale.US) : server;
    }

    /**
     * Null when no profile pins the host.
     */
    public PinConfig getPinConfig(String host) {
        return host != null ? pinConfigs.get(host.toLowerCase(Locale.US)) : null;
    }
}
