/*
 * Mutable holder for one classic login attempt: server address, auth type, gateway requirements,
 * user credentials, device identity, token, cookie and the session to transfer. Callers fill it
 * through setters and applyAuthRequirements, read it back through getters, and clear it with
 * reset. The no-arg constructor and reset both leave every string empty and the requirements null,
 * so isNacCheckRequired and isOauthTokenRequired report false until requirements are applied.
 */
package citrix.auth;

import androidx.annotation.NonNull;
import kotlin.jvm.internal.Intrinsics;

/**
 * Context passed during classic auth
 */
public final class ClassicAuthContext {
    private String baseUrl;
    private AuthType authType;
    /**
     * Null until applyAuthRequirements runs, and null again after reset.
     */
    private ClassicAuthRequirements authRequirements;
    private String username;
    private String password;
    private String password2;
    private String deviceId;
    private String deviceIdType;
    private String oauthToken;
    private String cookie;
    private String sessionToTransfer;

    public ClassicAuthContext(String baseUrl, AuthType authType, ClassicAuthRequirements authRequirements,
                              String username,  String password, String password2, String deviceId,
                              String deviceIdType, String oauthToken, String cookie,
                              String sessionToTransfer) {
        this.baseUrl = baseUrl;
        this.authType = authType;
        this.authRequirements = authRequirements;
        this.username = username;
        this.password = password;
        this.password2 = password2;
        this.deviceId = deviceId;
        this.deviceIdType = deviceIdType;
        this.oauthToken = oauthToken;
        this.cookie = cookie;
        this.sessionToTransfer = sessionToTransfer;
    }

    public ClassicAuthContext() {
        // Strings start empty rather than null because hashCode dereferences each of them.
        this("", AuthType.UNINITIALIZED, null, "", "", "", "", "", "", "", "");
    }

    /**
     * Puts every field back to the values the no-arg constructor gives, so a reset context equals
     * a freshly built one.
     */
    public void reset() {
        authType = AuthType.UNINITIALIZED;
        baseUrl = "";
        this.cookie = "";
        authRequirements = null;
        username = "";
        password = "";
        password2 = "";
        deviceId = "";
        deviceIdType = "";
        oauthToken = "";
        sessionToTransfer = "";
    }

    public AuthType getAuthType() {
        return authType;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceIdType() {
        return deviceIdType;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClassicAuthContext)) {
            return false;
        }

        // Covers all eleven fields: strings and requirements use null-safe equality, and the enum
        // is compared by identity.
        return Intrinsics.areEqual(baseUrl, ((ClassicAuthContext) obj).baseUrl) &&
                authType == ((ClassicAuthContext) obj).authType &&
                Intrinsics.areEqual(authRequirements, ((ClassicAuthContext) obj).authRequirements) &&
                Intrinsics.areEqual(username, ((ClassicAuthContext) obj).username) &&
                Intrinsics.areEqual(password, ((ClassicAuthContext) obj).password) &&
                Intrinsics.areEqual(password2, ((ClassicAuthContext) obj).password2) &&
                Intrinsics.areEqual(deviceId, ((ClassicAuthContext) obj).deviceId) &&
                Intrinsics.areEqual(deviceIdType, ((ClassicAuthContext) obj).deviceIdType) &&
                Intrinsics.areEqual(oauthToken, ((ClassicAuthContext) obj).oauthToken) &&
                Intrinsics.areEqual(cookie, ((ClassicAuthContext) obj).cookie) &&
                Intrinsics.areEqual(sessionToTransfer, ((ClassicAuthContext) obj).sessionToTransfer);
    }

    public String getOauthToken() {
        return oauthToken;
    }

    public String getPassword() {
        return password;
    }

    public String getPassword2() {
        return password2;
    }

    @Override
    public int hashCode() {
        // Only authRequirements is null-checked here; authType and every string field are
        // dereferenced, so none of them may be set to null before this object is hashed.
        int result = baseUrl.hashCode();
        result = 31 * result + authType.hashCode();
        result = 31 * result + (authRequirements != null ? authRequirements.hashCode() : 0);
        result = 31 * result + username.hashCode();
        result = 31 * result + password.hashCode();
        result = 31 * result + password2.hashCode();
        result = 31 * result + deviceId.hashCode();
        result = 31 * result + deviceIdType.hashCode();
        result = 31 * result + oauthToken.hashCode();
        result = 31 * result + cookie.hashCode();
        result = 31 * result + sessionToTransfer.hashCode();
        return result;
    }

    public String getSessionToTransfer() {
        return sessionToTransfer;
    }

    public String getUsername() {
        return username;
    }

    public boolean isNacCheckRequired() {
        // Delegates to the applied requirements; with none applied, or after reset, it returns
        // false.
        return authRequirements != null && authRequirements.isNacCheckRequired();
    }

    public boolean isOauthTokenRequired() {
        // Same null rule as isNacCheckRequired: no applied requirements means no OAuth token is
        // required.
        return authRequirements != null && authRequirements.isOauthTokenRequired();
    }

    public void applyAuthRequirements(@NonNull ClassicAuthRequirements requirements) {
        this.authRequirements = requirements;
        // The auth type comes from pwCount alone, with a count of 2 giving DUAL_PASSWORD_AUTH;
        // isCertOnlyAuth is not read, so CERT_ONLY_AUTH is never set by this method.
        this.authType = (requirements.getPwCount() == 0) ? AuthType.SINGLE_PASSWORD_AUTH : (requirements.getPwCount() == 2) ? AuthType.DUAL_PASSWORD_AUTH : AuthType.NO_PASSWORD;
        // Overwrites any username set earlier with the gateway's, while passwords, device fields
        // and baseUrl keep their current values.
        this.username = requirements.getUsername();

    }

    /**
     * Lets a caller set a type that applyAuthRequirements does not pick; a later
     * applyAuthRequirements call replaces it.
     */
    public void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    /**
     * Stored as given and kept apart from the baseUrl inside the requirements.
     */
    public void setBaseUrl(String serverAddress) {
        this.baseUrl = serverAddress;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceIdType(String deviceIdType) {
        this.deviceIdType = deviceIdType;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPassword2(String password2) {
        this.password2 = password2;
    }

    public void setSessionToTransfer(String sessionToTransfer) {
        this.sessionToTransfer = sessionToTransfer;
    }

    @Override
    public String toString() {
        return "ClassicAuthContext(" +
                "baseUrl=" + baseUrl +
                ", authType=" + authType +
                ", authRequirements=" + authRequirements +
                ", username=" + username +
                ", password=" + password +
                ", password2=" + password2 +
                ", deviceId=" + deviceId +
                ", deviceIdType=" + deviceIdType +
                ", oauthToken=" + oauthToken +
                ", cookie=" + cookie +
                ", sessionToTransfer=" + sessionToTransfer +
                ")";
    }

    /**
     * Must be called after applyAuthRequirements to take effect, since that method replaces the
     * username.
     */
    public void setUsername(String username) {
        this.username = username;
    }
}
