package certs;

import java.security.Principal;

/**
 * Client-certificate selection during the gateway handshake.
 */
public final class CertSelection {
    private CertSelection() {
    }

    /**
     * Picks the alias of the client certificate to present, or null to present none.
     */
    public interface AuthType {
        String chooseAlias(String[] keyTypes, Principal[] issuers, String profile, int keyStore, String preferName);
    }
}
