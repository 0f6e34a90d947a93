/*
 * Supplies a TLS client certificate from Android KeyChain as an X509KeyManager that reports at
 * most one alias. The alias is either set directly through selectAlias, or left null by
 * selectAliasAutomatically and filled by the chooser on the first chooseClientAlias call. Later
 * calls return the kept alias. getAuthInfo and the getters read that same field, and the chain and
 * key are loaded from KeyChain on each request. The server-side methods return null.
 */
package app.auth;

import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainException;

import certs.CertSelection;

import com.pelvaro.worx.sdk.CtxLog;

import java.net.InetAddress;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * The client certificate of a connection, from KeyChain. A selected alias is offered as is; with
 * automatic selection the chooser asks the user when the server first requests a certificate, and
 * the alias chosen then is kept.
 */
public class AuthConfig implements X509KeyManager {
    private static final String TAG = "AuthConfig";

    private final Context context;
    private final CertSelection.AuthType chooser;
    private String alias;
    private String preferName;
    private boolean automatic;

    AuthConfig(Context context, CertSelection.AuthType chooser) {
        // Keeps only the application context, so a short-lived caller context such as an Activity
        // is not retained by later KeyChain calls.
        this.context = context.getApplicationContext();
        this.chooser = chooser;
    }

    public void selectAlias(String alias) {
        this.alias = alias;
        // Clearing automatic keeps chooseClientAlias from asking the chooser. A null alias here
        // leaves the manager disabled.
        this.automatic = false;
    }

    public void selectAliasAutomatically(String preferName) {
        // A null alias makes the next chooseClientAlias ask the chooser again, passing preferName
        // as its last argument.
        this.alias = null;
        this.preferName = preferName;
        this.automatic = true;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * True once a certificate is selected or chosen.
     */
    public boolean isEnabled() {
        return alias != null;
    }

    public String getAuthName() {
        return alias;
    }

    public AuthInfo getAuthInfo() {
        // The chain is fetched anew on each call and is null when the KeyChain lookup failed.
        return alias != null ? new AuthInfo(alias, getCertificateChain(alias)) : null;
    }

    @Override
    public synchronized String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        if (alias == null && automatic && chooser != null) {
            // A null socket gives a null host and port -1. getHostName may do a reverse name
            // lookup.
            InetAddress address = socket != null ? socket.getInetAddress() : null;
            alias = chooser.chooseAlias(keyTypes, issuers, address != null ? address.getHostName() : null,
                    socket != null ? socket.getPort() : -1, preferName);
        }
        return alias;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // keyType and issuers are ignored. The one kept alias is offered whatever they are.
        return alias != null ? new String[] {alias} : null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        try {
            // KeyChain lookups block and must not run on the main thread.
            return KeyChain.getCertificateChain(context, alias);
        } catch (KeyChainException | InterruptedException e) {
            // Failures are logged and turned into null instead of an exception.
            CtxLog.Error(TAG, "No certificate chain for " + alias + ": " + e);
            return null;
        }
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        try {
            return KeyChain.getPrivateKey(context, alias);
        } catch (KeyChainException | InterruptedException e) {
            CtxLog.Error(TAG, "No private key for " + alias + ": " + e);
            return null;
        }
    }
}
