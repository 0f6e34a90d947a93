/*
 * Groups the state of one primary-token exchange: the current and previous AuthChallenge,
 * responses stored as AuthChoiceBase and AuthenticateBase, a cookie, user info and a store URL.
 * Every field accepts null, and the class has no getters or setters, so after construction the
 * values are reached only through equals, hashCode and toString.
 */
package com.pelvaro.authmanagerlite.data.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PrimaryTokenContext {
    private AuthChallenge authChallenge;
    private AuthChallenge oldAuthChallenge;
    private AuthChoiceBase authChoiceResponse;
    private AuthenticateBase authenticateResponse;
    private String cookie;
    private String userInfo;
    private String storeUrl;

    // All seven parameters are stored as given
    public PrimaryTokenContext(AuthChallenge authChallenge, AuthChallenge oldAuthChallenge, AuthChoiceBase authChoiceResponse, AuthenticateBase authenticateResponse, String cookie, String userInfo, String storeUrl) {
        this.authChallenge = authChallenge;
        this.oldAuthChallenge = oldAuthChallenge;
        this.authChoiceResponse = authChoiceResponse;
        this.authenticateResponse = authenticateResponse;
        this.cookie = cookie;
        this.userInfo = userInfo;
        this.storeUrl = storeUrl;
    }

    // Bits set in mask select the default value (null) of the matching parameter
    public PrimaryTokenContext(AuthChallenge authChallenge, AuthChallenge oldAuthChallenge, AuthChoiceBase authChoiceResponse, AuthenticateBase authenticateResponse, String cookie, String userInfo, String storeUrl, int mask, DefaultConstructorMarker marker) {
        // Bit map: 1 authChallenge, 2 oldAuthChallenge, 4 authChoiceResponse, 8
        // authenticateResponse, 16 cookie, 32 userInfo, 64 storeUrl. For example, mask 48 (16 +
        // 32) replaces cookie and userInfo with null and keeps the other five arguments; the
        // marker is ignored.
        this((mask & 1) != 0 ? null : authChallenge, (mask & 2) != 0 ? null : oldAuthChallenge,
                (mask & 4) != 0 ? null : authChoiceResponse, (mask & 8) != 0 ? null : authenticateResponse,
                (mask & 16) != 0 ? null : cookie, (mask & 32) != 0 ? null : userInfo,
                (mask & 64) != 0 ? null : storeUrl);
    }

    /**
     * All seven fields take part in the comparison.
     */
    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof PrimaryTokenContext) {
                PrimaryTokenContext context = (PrimaryTokenContext) other;
                // Intrinsics.areEqual treats two nulls as equal, so two contexts built with
                // all-null arguments are equal; the two AuthChallenge fields are compared through
                // AuthChallenge.equals, that is, by all five of their strings.
                if (Intrinsics.areEqual(this.authChallenge, context.authChallenge) && Intrinsics.areEqual(this.oldAuthChallenge, context.oldAuthChallenge) && Intrinsics.areEqual(this.authChoiceResponse, context.authChoiceResponse) && Intrinsics.areEqual(this.authenticateResponse, context.authenticateResponse) && Intrinsics.areEqual(this.cookie, context.cookie) && Intrinsics.areEqual(this.userInfo, context.userInfo) && Intrinsics.areEqual(this.storeUrl, context.storeUrl)) {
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
        // The first two fields are folded in one expression, h(authChallenge) * 31 +
        // h(oldAuthChallenge), and the sum is multiplied by 31 before the next field is added;
        // each null field contributes 0.
        int result = ((this.authChallenge != null ? this.authChallenge.hashCode() : 0) * 31 + (this.oldAuthChallenge != null ? this.oldAuthChallenge.hashCode() : 0)) * 31;
        result = (result + (this.authChoiceResponse != null ? this.authChoiceResponse.hashCode() : 0)) * 31;
        result = (result + (this.authenticateResponse != null ? this.authenticateResponse.hashCode() : 0)) * 31;
        result = (result + (this.cookie != null ? this.cookie.hashCode() : 0)) * 31;
        result = (result + (this.userInfo != null ? this.userInfo.hashCode() : 0)) * 31;
        return result + (this.storeUrl != null ? this.storeUrl.hashCode() : 0);
    }

    @Override
    public String toString() {
        // The output includes the cookie and user info values exactly as stored.
        return "PrimaryTokenContext(authChallenge=" + this.authChallenge + ", oldAuthChallenge=" + this.oldAuthChallenge + ", authChoiceResponse=" + this.authChoiceResponse + ", authenticateResponse=" + this.authenticateResponse + ", cookie=" + this.cookie + ", userInfo=" + this.userInfo + ", storeUrl=" + this.storeUrl + ")";
    }
}
