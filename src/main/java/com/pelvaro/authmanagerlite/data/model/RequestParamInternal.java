/*
 * Carries the inputs for one token request: the service URL, the store URL, the current and an
 * optional previous AuthChallenge, user info, the TokenType to ask for, and whether an auth prompt
 * may be shown. Getters exist for storeUrl, authChallenge, userInfo and showAuthPrompt, and
 * equals, hashCode and toString cover all seven fields.
 */
package com.pelvaro.authmanagerlite.data.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.net.URL;

public final class RequestParamInternal {
    private final URL serviceUrl;
    private final String storeUrl;
    private final AuthChallenge authChallenge;
    private final String userInfo;
    private final AuthChallenge oldAuthChallenge;
    /**
     * Not final, but no code here reassigns this field or showAuthPrompt after construction.
     */
    private TokenType tokenType;
    private boolean showAuthPrompt;

    /**
     * oldAuthChallenge is the only reference argument that skips
     * Intrinsics.checkParameterIsNotNull, so it may be stored as null.
     */
    public RequestParamInternal(URL serviceUrl, String storeUrl, AuthChallenge authChallenge, String userInfo, AuthChallenge oldAuthChallenge, TokenType tokenType, boolean showAuthPrompt) {
        Intrinsics.checkParameterIsNotNull(serviceUrl, "serviceUrl");
        Intrinsics.checkParameterIsNotNull(storeUrl, "storeUrl");
        Intrinsics.checkParameterIsNotNull(authChallenge, "authChallenge");
        Intrinsics.checkParameterIsNotNull(userInfo, "userInfo");
        Intrinsics.checkParameterIsNotNull(tokenType, "tokenType");
        this.serviceUrl = serviceUrl;
        this.storeUrl = storeUrl;
        this.authChallenge = authChallenge;
        this.userInfo = userInfo;
        this.oldAuthChallenge = oldAuthChallenge;
        this.tokenType = tokenType;
        this.showAuthPrompt = showAuthPrompt;
    }

    public final String getStoreUrl() {
        return this.storeUrl;
    }

    public final AuthChallenge getAuthChallenge() {
        return this.authChallenge;
    }

    public final String getUserInfo() {
        return this.userInfo;
    }

    public final boolean getShowAuthPrompt() {
        return this.showAuthPrompt;
    }

    // Bits set in mask select the default value of the matching parameter
    public RequestParamInternal(URL serviceUrl, String storeUrl, AuthChallenge authChallenge, String userInfo, AuthChallenge oldAuthChallenge, TokenType tokenType, boolean showAuthPrompt, int mask, DefaultConstructorMarker marker) {
        // Bits 1, 2 and 4 have no effect, so serviceUrl, storeUrl and authChallenge are always
        // passed on and must be non-null. Bit 8 gives userInfo "", 16 gives a null
        // oldAuthChallenge, 32 gives TokenType.SECONDARY and 64 gives showAuthPrompt true. For
        // example, mask 96 (32 + 64) yields a SECONDARY request with the prompt allowed; the
        // marker is ignored.
        this(serviceUrl, storeUrl, authChallenge, (mask & 8) != 0 ? "" : userInfo,
                (mask & 16) != 0 ? null : oldAuthChallenge, (mask & 32) != 0 ? TokenType.SECONDARY : tokenType,
                (mask & 64) != 0 ? true : showAuthPrompt);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof RequestParamInternal) {
                RequestParamInternal params = (RequestParamInternal) other;
                // Compares field by field: a null oldAuthChallenge equals only another null one,
                // and TokenType constants compare by identity.
                if (Intrinsics.areEqual(this.serviceUrl, params.serviceUrl) && Intrinsics.areEqual(this.storeUrl, params.storeUrl) && Intrinsics.areEqual(this.authChallenge, params.authChallenge) && Intrinsics.areEqual(this.userInfo, params.userInfo) && Intrinsics.areEqual(this.oldAuthChallenge, params.oldAuthChallenge) && Intrinsics.areEqual(this.tokenType, params.tokenType) && this.showAuthPrompt == params.showAuthPrompt) {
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
        // Folds the fields in constructor order with multiplier 31; showAuthPrompt comes last and
        // adds 1 when true, 0 when false.
        int result = (this.serviceUrl != null ? this.serviceUrl.hashCode() : 0) * 31;
        result = (result + (this.storeUrl != null ? this.storeUrl.hashCode() : 0)) * 31;
        result = (result + (this.authChallenge != null ? this.authChallenge.hashCode() : 0)) * 31;
        result = (result + (this.userInfo != null ? this.userInfo.hashCode() : 0)) * 31;
        result = (result + (this.oldAuthChallenge != null ? this.oldAuthChallenge.hashCode() : 0)) * 31;
        result = (result + (this.tokenType != null ? this.tokenType.hashCode() : 0)) * 31;
        return result + (this.showAuthPrompt ? 1 : 0);
    }

    @Override
    public String toString() {
        // Nested AuthChallenge values print through AuthChallenge.toString, so all their strings
        // appear as well.
        return "RequestParamInternal(serviceUrl=" + this.serviceUrl + ", storeUrl=" + this.storeUrl + ", authChallenge=" + this.authChallenge + ", userInfo=" + this.userInfo + ", oldAuthChallenge=" + this.oldAuthChallenge + ", tokenType=" + this.tokenType + ", showAuthPrompt=" + this.showAuthPrompt + ")";
    }
}
