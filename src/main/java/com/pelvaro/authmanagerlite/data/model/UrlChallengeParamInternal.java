/*
 * Pairs a service URL, kept as a plain string, with the AuthChallenge that applies to it; both are
 * final and both are rejected when null. equals, hashCode and toString use only these two fields,
 * so the challenge's full content, compared through AuthChallenge.equals, decides equality.
 */
package com.pelvaro.authmanagerlite.data.model;

import kotlin.jvm.internal.Intrinsics;

public final class UrlChallengeParamInternal {
    private final String serviceUrl;
    private final AuthChallenge authChallenge;

    public UrlChallengeParamInternal(String serviceUrl, AuthChallenge authChallenge) {
        Intrinsics.checkParameterIsNotNull(serviceUrl, "serviceUrl");
        Intrinsics.checkParameterIsNotNull(authChallenge, "authChallenge");
        this.serviceUrl = serviceUrl;
        this.authChallenge = authChallenge;
    }

    public final String getServiceUrl() {
        return this.serviceUrl;
    }

    public final AuthChallenge getAuthChallenge() {
        return this.authChallenge;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof UrlChallengeParamInternal) {
                UrlChallengeParamInternal params = (UrlChallengeParamInternal) other;
                if (Intrinsics.areEqual(this.serviceUrl, params.serviceUrl) && Intrinsics.areEqual(this.authChallenge, params.authChallenge)) {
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
        // The hash is h(serviceUrl) * 31 + h(authChallenge); the null guards never apply, because
        // the constructor rejects null.
        int result = (this.serviceUrl != null ? this.serviceUrl.hashCode() : 0) * 31;
        return result + (this.authChallenge != null ? this.authChallenge.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Prints the nested challenge with all five of its strings.
        return "UrlChallengeParamInternal(serviceUrl=" + this.serviceUrl + ", authChallenge=" + this.authChallenge + ")";
    }
}
