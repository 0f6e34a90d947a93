// Stand-in for Android's KeyChain (the system's client-certificate store and its alias picker), which Robolectric lacks.
package standin.keychain;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import okhttp3.tls.HeldCertificate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Holds one key and certificate made for the run under {@link #ALIAS}. The picker answers on another
 * thread, as the system's does, with {@link #picked} (null: the user cancels); picking grants the app the key.
 */
@Implements(KeyChain.class)
public class KeyChainStandIn {
    public static final String ALIAS = "vpn-client";
    public static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder().commonName("vpn-user").build();
    public static volatile String picked = ALIAS;
    /** Whether this app may use the key: false until the user picks it, when a test says so. */
    public static volatile boolean granted = true;

    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response, String[] keyTypes,
            Principal[] issuers, String host, int port, String alias) {
        new Thread(() -> {
            granted |= picked != null;
            response.alias(picked);
        }, "keychain-picker").start();
    }

    @Implementation
    protected static PrivateKey getPrivateKey(Context context, String alias) {
        return ALIAS.equals(alias) && granted ? CERTIFICATE.keyPair().getPrivate() : null;
    }

    @Implementation
    protected static X509Certificate[] getCertificateChain(Context context, String alias) {
        return ALIAS.equals(alias) ? new X509Certificate[] {CERTIFICATE.certificate()} : null;
    }
}
