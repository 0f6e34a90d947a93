/*
 * Describes one HTTP request to be sent: the target URL, the HttpMethod, the store URL, an
 * optional header map and body, an optional auth-challenge header string, a user id, and the two
 * flags useLikelyToken and showAuthPrompt. Callers either pass all nine values or use the
 * five-argument constructor, which goes through the mask constructor to fill the rest with
 * defaults. Every field has a getter, and equals, hashCode and toString cover all nine.
 */
package com.pelvaro.authmanagerlite.data.model;

import okhttp3.RequestBody;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.net.URL;
import java.util.Map;

//Data class for request parameters
public final class TokenRequestParams {
    private final URL url;
    private final HttpMethod requestType;
    private final String storeUrl;
    private final Map headersMap;
    private final String authChallengeHeaderString;
    private final String userId;
    private final RequestBody requestBody;
    /**
     * Not final, but nothing in this class reassigns this field or showAuthPrompt.
     */
    private boolean useLikelyToken;
    private boolean showAuthPrompt;

    // Mask 432 applies the defaults for authChallengeHeaderString, userId, useLikelyToken and showAuthPrompt
    public TokenRequestParams(URL url, HttpMethod requestType, String storeUrl, Map headersMap, RequestBody requestBody) {
        // Tracing 432 = 256 + 128 + 32 + 16, the placeholders null, null, false, false become
        // authChallengeHeaderString null, userId "", useLikelyToken false and showAuthPrompt true,
        // so showAuthPrompt ends up true although false is written here. Bits 2 and 8 are clear,
        // so requestType and headersMap pass through as given, and requestType must be non-null.
        this(url, requestType, storeUrl, headersMap, null, null, requestBody, false, false, 432, null);
    }

    public final String getAuthChallengeHeaderString() {
        return this.authChallengeHeaderString;
    }

    public final Map getHeadersMap() {
        return this.headersMap;
    }

    public final RequestBody getRequestBody() {
        return this.requestBody;
    }

    public final HttpMethod getRequestType() {
        return this.requestType;
    }

    public final boolean getShowAuthPrompt() {
        return this.showAuthPrompt;
    }

    public final String getStoreUrl() {
        return this.storeUrl;
    }

    public final URL getUrl() {
        return this.url;
    }

    public final boolean getUseLikelyToken() {
        return this.useLikelyToken;
    }

    public final String getUserId() {
        return this.userId;
    }

    public TokenRequestParams(URL url, HttpMethod requestType, String storeUrl, Map headersMap, String authChallengeHeaderString, String userId, RequestBody requestBody, boolean useLikelyToken, boolean showAuthPrompt) {
        // Only url, requestType, storeUrl and userId go through
        // Intrinsics.checkParameterIsNotNull. headersMap, authChallengeHeaderString and requestBody
        // are stored as given, so they may hold null.
        Intrinsics.checkParameterIsNotNull(url, "url");
        Intrinsics.checkParameterIsNotNull(requestType, "requestType");
        Intrinsics.checkParameterIsNotNull(storeUrl, "storeUrl");
        Intrinsics.checkParameterIsNotNull(userId, "userId");
        this.url = url;
        this.requestType = requestType;
        this.storeUrl = storeUrl;
        this.headersMap = headersMap;
        this.authChallengeHeaderString = authChallengeHeaderString;
        this.userId = userId;
        this.requestBody = requestBody;
        this.useLikelyToken = useLikelyToken;
        this.showAuthPrompt = showAuthPrompt;
    }

    // Bits set in mask select the default value of the matching parameter
    public TokenRequestParams(URL url, HttpMethod requestType, String storeUrl, Map headersMap, String authChallengeHeaderString, String userId, RequestBody requestBody, boolean useLikelyToken, boolean showAuthPrompt, int mask, DefaultConstructorMarker marker) {
        // Bit map: 2 sets requestType to GET, 8 sets headersMap to null, 16 sets
        // authChallengeHeaderString to null, 32 sets userId to "", 128 sets useLikelyToken to
        // false and 256 sets showAuthPrompt to true. Bits 1, 4 and 64 have no effect, so url,
        // storeUrl and requestBody always pass through, and url and storeUrl are then null-checked
        // by the main constructor; the marker is ignored.
        this(url, (mask & 2) != 0 ? HttpMethod.GET : requestType, storeUrl, (mask & 8) != 0 ? null : headersMap,
                (mask & 16) != 0 ? null : authChallengeHeaderString, (mask & 32) != 0 ? "" : userId, requestBody,
                (mask & 128) != 0 ? false : useLikelyToken, (mask & 256) != 0 ? true : showAuthPrompt);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof TokenRequestParams) {
                TokenRequestParams params = (TokenRequestParams) other;
                // headersMap is compared with Map.equals, so two distinct map objects with the
                // same entries count as equal, and two null maps also match.
                if (Intrinsics.areEqual(this.url, params.url) && Intrinsics.areEqual(this.requestType, params.requestType) && Intrinsics.areEqual(this.storeUrl, params.storeUrl) && Intrinsics.areEqual(this.headersMap, params.headersMap) && Intrinsics.areEqual(this.authChallengeHeaderString, params.authChallengeHeaderString) && Intrinsics.areEqual(this.userId, params.userId) && Intrinsics.areEqual(this.requestBody, params.requestBody) && this.useLikelyToken == params.useLikelyToken && this.showAuthPrompt == params.showAuthPrompt) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        int result = (this.url != null ? this.url.hashCode() : 0) * 31;
        result = (result + (this.requestType != null ? this.requestType.hashCode() : 0)) * 31;
        result = (result + (this.storeUrl != null ? this.storeUrl.hashCode() : 0)) * 31;
        // headersMap is held by reference, so adding entries to the caller's map after
        // construction changes this hash and the result of equals.
        result = (result + (this.headersMap != null ? this.headersMap.hashCode() : 0)) * 31;
        result = (result + (this.authChallengeHeaderString != null ? this.authChallengeHeaderString.hashCode() : 0)) * 31;
        result = (result + (this.userId != null ? this.userId.hashCode() : 0)) * 31;
        result = (result + (this.requestBody != null ? this.requestBody.hashCode() : 0)) * 31;
        // The two flags are folded last, each adding 1 when true; for example, useLikelyToken true
        // with showAuthPrompt false adds 31 to the final hash.
        result = (result + (this.useLikelyToken ? 1 : 0)) * 31;
        return result + (this.showAuthPrompt ? 1 : 0);
    }

    @Override
    public String toString() {
        return "TokenRequestParams(url=" + this.url + ", requestType=" + this.requestType + ", storeUrl=" + this.storeUrl + ", headersMap=" + this.headersMap + ", authChallengeHeaderString=" + this.authChallengeHeaderString + ", userId=" + this.userId + ", requestBody=" + this.requestBody + ", useLikelyToken=" + this.useLikelyToken + ", showAuthPrompt=" + this.showAuthPrompt + ")";
    }
}
