package citrix.auth;

// enum class to define the type of Auth
public enum AuthType {
    /**
     * UNINITIALIZED is the value ClassicAuthContext.reset restores.
     */
    UNINITIALIZED,
    SINGLE_PASSWORD_AUTH,
    DUAL_PASSWORD_AUTH,
    CERT_ONLY_AUTH,
    NO_PASSWORD
};
