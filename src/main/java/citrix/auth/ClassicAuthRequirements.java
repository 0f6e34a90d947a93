/*
 * Immutable value describing what the gateway asks of a classic login: a base URL, a resend flag,
 * a password count, a username, flags for a NAC check, an OAuth token and certificate-only auth,
 * plus language resources. ClassicAuthContext takes pwCount and username when the requirements are
 * applied and later asks for the NAC and OAuth flags. Equality and hashing cover all eight fields.
 */
package citrix.auth;

import kotlin.jvm.internal.Intrinsics;

/**
 * Classic Auth requirements, for a specific public workspace provided by the gateway
 */
public final class ClassicAuthRequirements {

    private final String baseUrl;
    private final boolean resendRequest;
    /**
     * ClassicAuthContext.applyAuthRequirements derives the auth type from this count.
     */
    private final int pwCount;
    private final String username;
    private final boolean nacCheckRequired;
    private final boolean oauthTokenRequired;
    private final boolean certOnlyAuth;
    /**
     * Compared null-safely in equals but dereferenced in hashCode, so it must be non-null before
     * an instance is hashed.
     */
    private final LangResourceValues langResourceValues;

    public ClassicAuthRequirements(String baseUrl, boolean resendRequest, int pwCount, String username,  boolean nacCheckRequired,
                                   boolean oauthTokenRequired, boolean certOnlyAuth, LangResourceValues langResourceValues) {
        this.baseUrl = baseUrl;
        this.resendRequest = resendRequest;
        this.pwCount = pwCount;
        this.username = username;
        this.nacCheckRequired = nacCheckRequired;
        this.oauthTokenRequired = oauthTokenRequired;
        this.certOnlyAuth = certOnlyAuth;
        this.langResourceValues = langResourceValues;
    }


    public boolean isCertOnlyAuth() {
        return certOnlyAuth;
    }

    public LangResourceValues getLangResourceValues() {
        return langResourceValues;
    }

    public boolean isNacCheckRequired() {
        return nacCheckRequired;
    }

    public boolean isOauthTokenRequired() {
        return oauthTokenRequired;
    }

    public int getPwCount() {
        return pwCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ClassicAuthRequirements)) {
            return false;
        }

        // Strings and language values use null-safe equality, while the booleans and the count are
        // compared by value.
        return Intrinsics.areEqual(baseUrl, ((ClassicAuthRequirements) obj).baseUrl) &&
                resendRequest == ((ClassicAuthRequirements) obj).resendRequest &&
                pwCount == ((ClassicAuthRequirements) obj).pwCount &&
                Intrinsics.areEqual(username, ((ClassicAuthRequirements) obj).username) &&
                nacCheckRequired == ((ClassicAuthRequirements) obj).nacCheckRequired &&
                oauthTokenRequired == ((ClassicAuthRequirements) obj).oauthTokenRequired &&
                certOnlyAuth == ((ClassicAuthRequirements) obj).certOnlyAuth &&
                Intrinsics.areEqual(langResourceValues, ((ClassicAuthRequirements) obj).langResourceValues);
    }

    public boolean isResendRequest() {
        return resendRequest;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as 31 * result + hash, with booleans giving 1 or 0 and
        // Integer.hashCode(pwCount) equal to pwCount itself. Five more fields follow pwCount, so
        // two instances that differ only in pwCount 1 versus 2 have hashes 31^5 = 28629151 apart,
        // modulo int overflow.
        int result = baseUrl.hashCode();
        result = 31 * result + (resendRequest ? 1 : 0);
        result = 31 * result + Integer.hashCode(pwCount);
        result = 31 * result + username.hashCode();
        result = 31 * result + (nacCheckRequired ? 1 : 0);
        result = 31 * result + (oauthTokenRequired ? 1 : 0);
        result = 31 * result + (certOnlyAuth ? 1 : 0);
        result = 31 * result + langResourceValues.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ClassicAuthRequirements(" +
                "baseUrl=" + baseUrl +
                ", resendRequest=" + resendRequest +
                ", pwCount=" + pwCount +
                ", username=" + username +
                ", nacCheckRequired=" + nacCheckRequired +
                ", oauthTokenRequired=" + oauthTokenRequired +
                ", certOnlyAuth=" + certOnlyAuth +
                ", langResourceValues=" + langResourceValues +
                ")";
    }
}
