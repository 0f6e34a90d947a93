package app.logout;

/**
 * Ends the store's web session by opening its web-logoff URL.
 */
public interface WebLogout {
    void logout(String uri);
}
