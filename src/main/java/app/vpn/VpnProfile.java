/*
 * Holds one VPN connection's settings as a mutable Serializable bean of plain setters and getters.
 * equals and hashCode use the same fourteen fields and leave out perApp, hasCustomParameters,
 * profileOwner and realm, so two profiles that differ only there compare equal and hash alike.
 * Flag-like options such as disableUserProfiles and enableDebugLogging are stored as text and read
 * as on only for "Yes". toString prints the fields apart from realm, with the password masked.
 */
package app.vpn;

import java.io.Serializable;
import java.util.Objects;

public class VpnProfile implements Serializable {

    private String profileName;
    private String serverAddress;
    private String username;
    private String password;
    private String certAlias;
    /**
     * Set true by the loader only when app names exist.
     */
    private boolean perApp;
    /**
     * True when the configured per-app setting matched the allow value in ProfileBuilder.build.
     */
    private boolean perAppAllowType;
    private String perAppAppNames;
    private boolean hasCustomParameters;
    private String userAgent;
    /**
     * Stored as text; isUserProfilesDisabled reads a case-insensitive "Yes" as true and anything
     * else, null included, as false.
     */
    private String disableUserProfiles;
    private String profileOwner;
    private String profileOwnerDeviceId;
    private String deviceIdType;
    private String pinningConfig;
    private boolean alwaysOn = false;
    /**
     * Uses the same "Yes" convention as disableUserProfiles.
     */
    private String enableDebugLogging;
    /**
     * Not used by equals, hashCode or toString.
     */
    private String realm;

    public void setPassword(String v) {
        this.password = v;
    }

    public void setPerAppAppNames(String v) {
        this.perAppAppNames = v;
    }

    public void setPinningConfig(String v) {
        this.pinningConfig = v;
    }

    public void setProfileName(String v) {
        this.profileName = v;
    }

    public void setProfileOwner(String v) {
        this.profileOwner = v;
    }

    public void setProfileOwnerDeviceId(String v) {
        this.profileOwnerDeviceId = v;
    }

    public void setServerAddress(String v) {
        this.serverAddress = v;
    }

    public void setUserAgent(String v) {
        this.userAgent = v;
    }

    public void setUsername(String v) {
        this.username = v;
    }

    public String getCertAlias() {
        return certAlias;
    }

    public String getDeviceIdType() {
        return this.deviceIdType;
    }

    public String getDisableUserProfiles() {
        return disableUserProfiles;
    }

    public String getEnableDebugLogging() {
        return enableDebugLogging;
    }

    public boolean hasCustomParameters() {
        return this.hasCustomParameters;
    }

    public boolean isPerApp() {
        return perApp;
    }

    public boolean isPerAppAllowType() {
        return this.perAppAllowType;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        // Requires an exact class match rather than instanceof, so a subclass instance never
        // equals a plain VpnProfile.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        final VpnProfile other = (VpnProfile) obj;

        // Objects.equals treats two null fields as equal, so unset options on both sides do not
        // block equality.
        return Objects.equals(profileName, other.profileName) &&
          Objects.equals(serverAddress, other.serverAddress) &&
          Objects.equals(this.username, other.username) &&
          Objects.equals(password, other.password) &&
          Objects.equals(certAlias, other.certAlias) &&
          Boolean.valueOf(this.perAppAllowType).equals(Boolean.valueOf(other.perAppAllowType)) &&
          Objects.equals(perAppAppNames, other.perAppAppNames) &&
          Objects.equals(userAgent, other.userAgent) &&
          Objects.equals(disableUserProfiles, other.disableUserProfiles) &&
          Objects.equals(profileOwnerDeviceId, other.profileOwnerDeviceId) &&
          Objects.equals(this.deviceIdType, other.deviceIdType) &&
          Objects.equals(pinningConfig, other.pinningConfig) &&
          Boolean.valueOf(alwaysOn).equals(Boolean.valueOf(other.alwaysOn)) &&
          Objects.equals(enableDebugLogging, other.enableDebugLogging);
    }

    public boolean isAlwaysOn() {
        return alwaysOn;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public int hashCode() {
        // Folds the same fields as equals with multiplier 31 from a seed of 7, where a null string
        // or false adds 0; e.g. a null profileName turns 7 into 217 before serverAddress is added.
        // int overflow simply wraps.
        final int prime = 31;
        int result = 7;
        result = prime * result + ((profileName == null) ? 0 : profileName.hashCode());
        result = prime * result + ((serverAddress == null) ? 0 : serverAddress.hashCode());
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        result = prime * result + ((certAlias == null) ? 0 : certAlias.hashCode());
        result = prime * result + (perAppAllowType ? 1 : 0);
        result = prime * result + ((perAppAppNames == null) ? 0 : perAppAppNames.hashCode());
        result = prime * result + ((userAgent == null) ? 0 : userAgent.hashCode());
        result = prime * result + ((disableUserProfiles == null) ? 0 : disableUserProfiles.hashCode());
        result = prime * result + ((profileOwnerDeviceId == null) ? 0 : profileOwnerDeviceId.hashCode());
        result = prime * result + ((deviceIdType == null) ? 0 : deviceIdType.hashCode());
        result = prime * result + ((pinningConfig == null) ? 0 : pinningConfig.hashCode());
        result = prime * result + (alwaysOn ? 1 : 0);
        result = prime * result + ((enableDebugLogging == null) ? 0 : enableDebugLogging.hashCode());

        return result;
    }

    public String getPerAppAppNames() {
        return perAppAppNames;
    }

    public String getPinningConfig() {
        return pinningConfig;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getProfileOwner() {
        return profileOwner;
    }

    public String getProfileOwnerDeviceId() {
        return this.profileOwnerDeviceId;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public String getRealm() {
        return realm;
    }

    public String getUsername() {
        return username;
    }

    /**
     * e.g. "yes" and "YES" give true; "Yes " with a trailing space, or null, gives false.
     */
    public boolean isUserProfilesDisabled() {
        return "Yes".equalsIgnoreCase(disableUserProfiles);
    }

    public void setAlwaysOn(final boolean isAlwaysOn) {
        this.alwaysOn = isAlwaysOn;
    }

    public void setCertAlias(final String certAlias) {
        this.certAlias = certAlias;
    }

    @Override
    public String toString() {
        // The password value never appears; asterisks are printed in its place.
        return "VPNProfile: { name: '" + this.profileName +
          "', server: '" + this.serverAddress +
          "', user: '" + this.username +
          "', pass: '********', certAlias: '" + this.certAlias +
          "', isPerAppVpn: " + this.perApp +
          ", isPerAppAllowType: " + this.perAppAllowType +
          ", perAppVpnAppNames: '" + this.perAppAppNames +
          "', hasCustomParameters: " + this.hasCustomParameters +
          ", userAgent: '" + this.userAgent +
          "', disableUserProfiles: '" + disableUserProfiles +
          "', profileOwner: '" + this.profileOwner +
          "', profileOwnerDeviceId: '" + this.profileOwnerDeviceId +
          "', deviceIdType: '" + this.deviceIdType +
          "', pinningConfig: '" + this.pinningConfig +
          "', isAlwaysOnVpn: " + this.alwaysOn +
          ", enableDebugLogging: '" + this.enableDebugLogging + "'}";
    }

    public void setDeviceIdType(final String deviceIdType) {
        this.deviceIdType = deviceIdType;
    }

    public void setDisableUserProfiles(final String disable) {
        this.disableUserProfiles = disable;
    }

    public void setEnableDebugLogging(final String enable) {
        this.enableDebugLogging = enable;
    }

    /**
     * Taking a Boolean means a null argument throws NullPointerException when it is unboxed into
     * the primitive field.
     */
    public void setHasCustomParameters(final Boolean hasCustomParameters) {
        this.hasCustomParameters = hasCustomParameters;
    }

    /**
     * Same unboxing rule as setHasCustomParameters: null throws.
     */
    public void setPerApp(final Boolean isPerAppVpn) {
        this.perApp = isPerAppVpn;
    }

    /**
     * Same unboxing rule; the loader passes the result of a String comparison here, never null.
     */
    public void setPerAppAllowType(final Boolean isPerAppAllowType) {
        this.perAppAllowType = isPerAppAllowType;
    }
}
