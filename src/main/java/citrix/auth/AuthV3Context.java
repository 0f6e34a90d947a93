/*
 * Mutable bag of six authentication values: base URL, requirements, auth token, cookie, and the
 * web-view-done and set-client responses. Callers fill it through the setters and reset it with
 * clear. equals, hashCode and toString cover all six fields, so two contexts are equal only when
 * every field matches.
 */
package citrix.auth;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AuthV3Context {

    /**
     * This is "" rather than null after both the no-arg constructor and clear, which matters
     * because hashCode dereferences it.
     */
    private String baseUrl;

    private AuthenticationRequirements authenticationRequirements;

    private String authToken;

    private String cookie;

    private WebViewDoneResponse webViewDoneResponse;

    private SetClientResponse setClientResponse;

    /**
     * Mask 63 sets all six bits (1+2+4+8+16+32), so every field takes its default: baseUrl becomes
     * "" and the other five become null.
     */
    public AuthV3Context() {
        this(null, null, null, null, null, null, 63, null);
    }

    /**
     * Stores every argument exactly as given, with no null or blank checks.
     */
    public AuthV3Context(String baseUrl, AuthenticationRequirements requirements, String token, String cookie, WebViewDoneResponse done, SetClientResponse response) {
        this.baseUrl = baseUrl;
        this.authenticationRequirements = requirements;
        this.authToken = token;
        this.cookie = cookie;
        this.webViewDoneResponse = done;
        this.setClientResponse = response;
    }

    /**
     * Returns the object to the same state the no-arg constructor builds, keeping baseUrl as ""
     * rather than null.
     */
    public final void clear() {
        this.baseUrl = "";
        this.authenticationRequirements = null;
        this.authToken = null;
        this.cookie = null;
        this.webViewDoneResponse = null;
        this.setClientResponse = null;
    }

    public final String getAuthToken() {
        return this.authToken;
    }

    public final AuthenticationRequirements getAuthenticationRequirements() {
        return this.authenticationRequirements;
    }

    public final String getCookie() {
        return this.cookie;
    }

    public final String getBaseUrl() {
        return this.baseUrl;
    }

    public final SetClientResponse getSetClientResponse() {
        return this.setClientResponse;
    }

    /**
     * Compares field by field in declaration order using the null-safe areEqual, and stops at the
     * first difference.
     */
    @Override
    public boolean equals(Object other) {
        AuthV3Context context;
        if (this == other) {
            return true;
        }
        if (!(other instanceof AuthV3Context)) {
            return false;
        }
        context = (AuthV3Context) other;
        if (!Intrinsics.areEqual(this.baseUrl, context.baseUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.authenticationRequirements, context.authenticationRequirements)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.authToken, context.authToken)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.cookie, context.cookie)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.webViewDoneResponse, context.webViewDoneResponse)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.setClientResponse, context.setClientResponse)) {
            return false;
        }
        return true;
    }

    public final WebViewDoneResponse getWebViewDoneResponse() {
        return this.webViewDoneResponse;
    }

    public final void setAuthToken(String str) {
        this.authToken = str;
    }

    public final void setAuthenticationRequirements(AuthenticationRequirements authenticationRequirements) {
        this.authenticationRequirements = authenticationRequirements;
    }

    @Override
    public int hashCode() {
        // baseUrl is hashed without a null check, so hashCode throws NullPointerException once
        // baseUrl has been set to null. Each of the other five fields counts as 0 when null.
        int result = this.baseUrl.hashCode() * 31;
        result = (result + (this.authenticationRequirements == null ? 0 : this.authenticationRequirements.hashCode())) * 31;
        result = (result + (this.authToken == null ? 0 : this.authToken.hashCode())) * 31;
        result = (result + (this.cookie == null ? 0 : this.cookie.hashCode())) * 31;
        result = (result + (this.webViewDoneResponse == null ? 0 : this.webViewDoneResponse.hashCode())) * 31;
        return result + (this.setClientResponse == null ? 0 : this.setClientResponse.hashCode());
    }

    /**
     * Accepts null; equals and toString handle a null baseUrl, but hashCode does not.
     */
    public final void setBaseUrl(String str) {
        this.baseUrl = str;
    }

    public final void setCookie(String str) {
        this.cookie = str;
    }

    public final void setSetClientResponse(SetClientResponse setClientResponse) {
        this.setClientResponse = setClientResponse;
    }

    public final void setWebViewDoneResponse(WebViewDoneResponse webViewDoneResponse) {
        this.webViewDoneResponse = webViewDoneResponse;
    }

    @Override
    public String toString() {
        return "AuthV3Context(baseUrl=" + this.baseUrl + ", authenticationRequirements=" + this.authenticationRequirements
                + ", authToken=" + this.authToken + ", cookie=" + this.cookie + ", webViewDoneResponse="
                + this.webViewDoneResponse + ", setClientResponse=" + this.setClientResponse + ")";
    }

    // Arguments whose bit is set in mask are replaced by their defaults.
    public AuthV3Context(String baseUrl, AuthenticationRequirements requirements, String token, String cookie, WebViewDoneResponse done, SetClientResponse response, int mask, DefaultConstructorMarker marker) {
        // Each bit selects one parameter, in order: 1 baseUrl, 2 requirements, 4 token, 8 cookie,
        // 16 done, 32 response. For example, mask 5 gives baseUrl "" and token null, while the
        // other four fields come from the arguments. The marker is never read.
        this((mask & 1) != 0 ? "" : baseUrl,
                (mask & 2) != 0 ? null : requirements,
                (mask & 4) != 0 ? null : token,
                (mask & 8) != 0 ? null : cookie,
                (mask & 16) != 0 ? null : done,
                (mask & 32) == 0 ? response : null);
    }
}
