/*
 * Mutable holder for a server URL, user name, enabled flag and expiry date, with plain getters and
 * setters; nothing is validated, and fields start as null or false until set.
 */
package com.pelvaro.citrixvpn;

import java.util.Date;

public class SessionData {

    private String serverUrl;

    private String username;

    private boolean enabled;

    private Date expiryDate;

    public String getUsername() {
        return username;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public Date getExpiryDate() { return expiryDate; }

    public boolean isEnabled() { return enabled; }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public void setExpiryDate(Date expiryDate) { this.expiryDate = expiryDate; }
}
