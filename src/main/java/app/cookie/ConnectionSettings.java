package app.cookie;

import app.util.VpnUtils;

import com.pelvaro.worx.sdk.CtxLog;

import java.io.Serializable;
import java.net.URL;

/**
 * Serializable settings holder; fields left unset stay null, false or 0.
 */
public class ConnectionSettings implements Serializable {
    /**
     * Used only as the log tag.
     */
    private static final String TAG = "c";
    private String gatewayHost;
    private String gatewayPath;
    private String gatewayUser;
    private String port;
    private String host;
    private String path;
    private String proxyHost;
    private String proxyUser;
    private String proxyPassword;
    private String serverAddress;
    private URL serverUrl;
    private URL backupUrl;
    /**
     * Defaults to UNKNOWN rather than null, so getType never returns null unless null is set.
     */
    private GatewayType type = GatewayType.UNKNOWN;
    private String clientCertificate;
    private String userName;
    private String password;
    private boolean useProxy;
    private boolean useSsl;
    private String address;
    private String realm;
    /**
     * 0 until setTimeout is called; nothing here applies it.
     */
    private int timeout;
    private boolean secure = false;

    /**
     * The server address goes through the same normalization as setServerAddress. The port
     * defaults to the string "443".
     */
    public ConnectionSettings(String server) {
        setServerAddress(server);
        this.port = "443";
        CtxLog.g(TAG, "in connections");
    }

    public void setBackupUrl(URL url) {
        this.backupUrl = url;
    }

    public void setType(GatewayType type) {
        this.type = type;
    }

    public void setGatewayHost(String host) {
        this.gatewayHost = host;
    }

    public void setGatewayPath(String path) {
        this.gatewayPath = path;
    }

    public void setGatewayUser(String user) {
        this.gatewayUser = user;
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public void setUseSsl(boolean ssl) {
        this.useSsl = ssl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setPath(String path) {
        this.path = path;
    }


    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Sets the address and the secure flag together; setAddress alone leaves secure unchanged.
     */
    public void setAddressAndSecure(String address, boolean secure) {
        this.address = address;
        setSecure(secure);
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }


    public String getRealm() {
        return realm;
    }


    public int getTimeout() {
        return timeout;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public URL getServerUrl() {
        return serverUrl;
    }

    public URL getBackupUrl() {
        return backupUrl;
    }


    public GatewayType getType() {
        return type;
    }

    public String getGatewayHost() {
        return gatewayHost;
    }

    public String getGatewayPath() {
        return gatewayPath;
    }

    public String getGatewayUser() {
        return gatewayUser;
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

    public String getHost() {
        return host;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public String getPath() {
        return path;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public String getAddress() {
        return address;
    }

    public boolean getUseProxy() {
        return useProxy;
    }

    public boolean getUseSsl() {
        return useSsl;
    }

    public boolean getSecure() {
        return secure;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Stored in normalized form, so getServerAddress may differ from what was passed in.
     */
    public void setServerAddress(String serverAddress) {
        this.serverAddress = VpnUtils.normalizeUrl(serverAddress);
    }

    public void setServerUrl(URL serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * toString gives the display label, e.g. ON_PREM prints "On-Prem", not the constant name.
     */
    public enum GatewayType {
        UNKNOWN("Unknown"),
        ON_PREM("On-Prem"),
        CLOUD("Cloud");

        private String label;

        private GatewayType(String label) {
            this.label = label;
        }


        @Override
        public String toString() {
            return label;
        }
    }
}
