package citrix.auth;

/**
 * Interface for Classic Auth Service
 */
public interface ClassicAuthService {

    /**
     * Method to fetch the Classic Auth Requirements necessary from the gateway
     * @param authContext {@link ClassicAuthContext}
     * @param servletUrl Servlet url to be used
     * @return {@link ClassicAuthRequirements}
     */
    ClassicAuthRequirements fetchRequirements(ClassicAuthContext authContext, String servletUrl);

    /**
     * Method to log the user out of the gateway
     * @param authContext {@link ClassicAuthContext}
     */
    void logout(ClassicAuthContext authContext);

    /**
     * Method to perform authentication against the provided classic auth context
     * @param authContext {@link ClassicAuthContext}
     */
    ResultHolder authenticate(ClassicAuthContext authContext);

    /**
     * Method to parse the auth response from the gateway
     * @param authContext {@link ClassicAuthContext}
     */
    SessionCookieResponse parseAuthResponse(ClassicAuthContext authContext);

    /**
     * Method to check if the workspace is already authenticated or not
     * @param authContext {@link ClassicAuthContext}
     * @return true if authenticated, false otherwise
     */
    boolean isAuthenticated(ClassicAuthContext authContext);

    /**
     * Method to reset the auth context to fresh state
     * @param authContext {@link ClassicAuthContext}
     */
    void resetAuth(ClassicAuthContext authContext);

    /**
     * Method to retrieve the cookie value from a successful auth
     * @param authContext {@link ClassicAuthContext}
     * @return cookie value
     */
    String getSessionCookie(ClassicAuthContext authContext);
}
