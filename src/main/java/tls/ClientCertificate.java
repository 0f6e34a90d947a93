package tls;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The client certificate shown to the gateway: key, chain and alias; all null when none was
 * loaded.
 */
public class ClientCertificate {
    final PrivateKey privateKey;
    final X509Certificate[] chain;
    final String alias;

    public ClientCertificate(PrivateKey privateKey, X509Certificate[] chain, String alias) {
        this.privateKey = privateKey;
        this.chain = chain;
        this.alias = alias;
    }
}
