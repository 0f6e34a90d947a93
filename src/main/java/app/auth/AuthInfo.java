package app.auth;

import java.security.cert.X509Certificate;

/**
 * The client certificate a connection signed in with: its KeyChain alias and chain.
 */
public final class AuthInfo {
    public final String alias;
    public final X509Certificate[] chain;

    public AuthInfo(String alias, X509Certificate[] chain) {
        this.alias = alias;
        this.chain = chain;
    }
}
