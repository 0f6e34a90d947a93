package certs;

import java.security.Principal;

public abstract class CertSelection {

    /**
     * Asks the user for a client certificate when a server requests one.
     */
    public interface AuthType {
        /**
         * host and port are the server's; preferName is the alias configured for the connection.
         * Null when no certificate is chosen.
         */
        String chooseAlias(String[] keyTypes, Principal[] issuers, String host, int port, String preferName);
    }
}
