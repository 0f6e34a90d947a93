/*
 * Serializable holder of the settings for one connection: the server address and port, the gateway
 * URLs and type, login names and flags, NAC and enroll messages, and tokens. setServerAddress
 * passes its address through VpnUtils.normalizeUrl. setUserNameAndLocked updates two fields at
 * once. Every other setter only stores its argument. No setter reads another field, so the setters
 * may be called in any order after construction.
 */
package app.cookie;

import app.util.VpnUtils;

import com.pelvaro.worx.sdk.CtxLog;

import java.io.Serializable;
import java.net.URL;

public class ConnectionSettings implements Serializable {
    private static final String TAG = "c";
    private String nacErrorMessage;
    private String nacNonCompliantMessage;
    private String enrollMessage;
    /**
     * The port is kept as text; setPort replaces the constructor's "443" without checking that the
     * value is numeric or within the valid port range.
     */
    private String port;
    private String athenaToken;
    private String transferLogin;
    private String proxyHost;
    private String sessionCookie;
    private String proxyUser;
    private String deviceIdType;
    private String serverAddress;
    /**
     * gatewayUrl and gatewayIpUrl are stored independently; setting one never changes or clears
     * the other.
     */
    private URL gatewayUrl;
    private URL gatewayIpUrl;
    /**
     * Defaults to UNKNOWN rather than null, so getGatewayType never returns null unless null is set.
     */
    private GatewayType gatewayType = GatewayType.UNKNOWN;
    private String clientCertificate;
    private String userName;
    private String password;
    /**
     * The auto and silent login flags have separate setters, and neither flag implies the other
     * here; both start false.
     */
    private boolean autoLoginEnabled;
    private boolean silentLoginEnabled;
    private String authDomain;
    private String realm;
    /**
     * 0 until setStatus is called; nothing here applies it.
     */
    private int status;
    private boolean userNameLocked = false;

    /**
     * Goes through setServerAddress so the first address is normalized exactly like later updates,
     * then sets the port to "443". Every other field keeps its Java default of null, false or 0,
     * except gatewayType.
     */
    public ConnectionSettings(String server) {
        setServerAddress(server);
        this.port = "443";
        CtxLog.g(TAG, "in connections");
    }

    public void setGatewayIpUrl(URL url) {
        this.gatewayIpUrl = url;
    }

    public void setGatewayType(GatewayType type) {
        this.gatewayType = type;
    }

    public void setNacErrorMessage(String message) {
        this.nacErrorMessage = message;
    }

    public void setNacNonCompliantMessage(String message) {
        this.nacNonCompliantMessage = message;
    }

    public void setEnrollMessage(String message) {
        this.enrollMessage = message;
    }

    public void setAutoLoginEnabled(boolean autoLoginEnabled) {
        this.autoLoginEnabled = autoLoginEnabled;
    }

    public void setSilentLoginEnabled(boolean silentLoginEnabled) {
        this.silentLoginEnabled = silentLoginEnabled;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setAthenaToken(String athenaToken) {
        this.athenaToken = athenaToken;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setTransferLogin(String transferLogin) {
        this.transferLogin = transferLogin;
    }


    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public void setDeviceIdType(String deviceIdType) {
        this.deviceIdType = deviceIdType;
    }

    public void setAuthDomain(String authDomain) {
        this.authDomain = authDomain;
    }

    /**
     * Sets the user name and the locked flag together; setUserName alone leaves the flag unchanged.
     */
    public void setUserNameAndLocked(String userName, boolean locked) {
        this.userName = userName;
        setUserNameLocked(locked);
    }

    public void setUserNameLocked(boolean locked) {
        this.userNameLocked = locked;
    }


    public String getRealm() {
        return realm;
    }


    public int getStatus() {
        return status;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public URL getGatewayUrl() {
        return gatewayUrl;
    }

    public URL getGatewayIpUrl() {
        return gatewayIpUrl;
    }


    public GatewayType getGatewayType() {
        return gatewayType;
    }

    public String getNacErrorMessage() {
        return nacErrorMessage;
    }

    public String getNacNonCompliantMessage() {
        return nacNonCompliantMessage;
    }

    public String getEnrollMessage() {
        return enrollMessage;
    }

    public String getClientCertificate() {
        return clientCertificate;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getPort() {
        return port;
    }

    public String getAthenaToken() {
        return athenaToken;
    }

    public String getSessionCookie() {
        return sessionCookie;
    }

    /**
     * Only stores the cookie; nothing here checks or parses its format.
     */
    public void setSessionCookie(String sessionCookie) {
        this.sessionCookie = sessionCookie;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public String getTransferLogin() {
        return transferLogin;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getDeviceIdType() {
        return deviceIdType;
    }

    public String getAuthDomain() {
        return authDomain;
    }

    public boolean isAutoLoginEnabled() {
        return autoLoginEnabled;
    }

    public boolean isSilentLoginEnabled() {
        return silentLoginEnabled;
    }

    public boolean isUserNameLocked() {
        return userNameLocked;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    /**
     * Stores any int as given, with no range check.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Every assignment, including the one from the constructor, is normalized, so getServerAddress
     * returns the normalized form rather than the exact string that was passed in.
     */
    public void setServerAddress(String serverAddress) {
        this.serverAddress = VpnUtils.normalizeUrl(serverAddress);
    }

    public void setGatewayUrl(URL gatewayUrl) {
        this.gatewayUrl = gatewayUrl;
    }

    /**
     * Each constant carries a display label. String concatenation therefore shows "On-Prem" for
     * ON_PREM, while name() and valueOf still use the constant names.
     */
    public enum GatewayType {
        UNKNOWN("Unknown"),
        ON_PREM("On-Prem"),
        CLOUD("Cloud");

        private String label;

        private GatewayType(String label) {
            this.label = label;
        }


        /**
         * Because the label is returned instead of the constant name, valueOf(type.toString())
         * throws for every constant; for example "Cloud" does not match CLOUD. Use name() when a
         * value must be turned back into a constant.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
