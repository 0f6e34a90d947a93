package com.pelvaro.citrixvpn;

import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import app.cert.CertChainCache;
import app.cert.PinningTrustManager;
import app.vpn.VpnProfile;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/**
 * Builds the bundle the VPN service is started with, under the keys its session parameters read.
 */
public class ConnectionBundleBuilder {
    private final Bundle bundle = new Bundle();

    {
        // The service refuses to start without an allowed-app list; "*" lets every app's traffic in
        // (a per-app VPN narrows the apps through PERAPPVPN_* instead).
        bundle.putStringArrayList("ALLOWED_APP_LIST", new ArrayList<>(Collections.singletonList("*")));
    }

    // The full gateway URL goes in as the address; the port is the URL's, or 443 when it has none.
    public ConnectionBundleBuilder setGatewayUrl(URL url) {
        bundle.putString("ADDRESS", url.toString());
        bundle.putString("PORT", Integer.toString(url.getPort() != -1 ? url.getPort() : 443));
        return this;
    }

    public ConnectionBundleBuilder setGatewayHost(String host) {
        bundle.putString("GATEWAY_IP", host);
        return this;
    }

    public ConnectionBundleBuilder setProxyUser(String proxyUser) {
        bundle.putString("PROXY_USER", proxyUser);
        return this;
    }

    public ConnectionBundleBuilder setCookie(String cookie) {
        bundle.putString("COOKIE", cookie);
        return this;
    }

    public ConnectionBundleBuilder setUserAgent(String userAgent) {
        bundle.putString("USERAGENT", userAgent);
        return this;
    }

    public ConnectionBundleBuilder setAlwaysOn(boolean alwaysOn) {
        bundle.putBoolean("STARTING_ALWAYS_ON", alwaysOn);
        return this;
    }

    /**
     * A managed profile (VpnProfile) brings its per-app list and its client certificate alias; a
     * user profile (its SharedPreferences) brings its client certificate alias.
     */
    public ConnectionBundleBuilder setProfile(Object profile) {
        String certAlias = null;
        if (profile instanceof VpnProfile) {
            VpnProfile managed = (VpnProfile) profile;
            if (managed.isPerApp()) {
                bundle.putString("PERAPPVPN_APPNAMES", managed.getPerAppAppNames());
                bundle.putString("PERAPPVPN_TYPE", managed.isPerAppAllowType() ? "Allow" : "Disallow");
            }
            certAlias = managed.getCertAlias();
        } else if (profile instanceof SharedPreferences) {
            certAlias = ((SharedPreferences) profile).getString("spCertAlias", "");
        }
        if (!TextUtils.isEmpty(certAlias)) {
            bundle.putString("CERT_TYPE", "CERT_TYPE_KEY_CHAIN");
            bundle.putString("CERTALIAS", certAlias);
        }
        return this;
    }

    public ConnectionBundleBuilder setNotification(Notification notification) {
        bundle.putParcelable("NotificationInfo", notification);
        return this;
    }

    /** With the server chains the user accepted at sign-in, which the service's TLS trusts too. */
    public Bundle build() {
        CertChainCache accepted = PinningTrustManager.getInstance().getCertCache();
        if (!accepted.getChains().isEmpty()) {
            char[] password = UUID.randomUUID().toString().toCharArray();
            bundle.putByteArray("USER_ACCEPTED_CERTS_KEY_STORE", accepted.toPkcs12(password));
            bundle.putCharArray("USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD", password);
        }
        return bundle;
    }
}
