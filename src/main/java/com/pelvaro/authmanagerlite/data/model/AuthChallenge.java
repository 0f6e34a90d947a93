/*
 * Holds five strings of an authentication challenge, each rejected when null at construction, and
 * derives checks and codes from them. validate and isComplete test the same three fields (realm,
 * locations and servicerootHint) for blankness: validate throws AuthChallengeException naming the
 * first blank one, while isComplete only answers true or false. extractRealmSegment splits realm
 * on dots, and getReasonCode maps the reason text to a small integer. equals, hashCode and
 * toString cover all five fields, so two challenges that differ only in reqtokentemplate are
 * unequal.
 */
package com.pelvaro.authmanagerlite.data.model;

import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import kotlin.text.StringsKt;

//Authentication challenge parameters
public final class AuthChallenge {
    /**
     * Shared single instance of an empty nested class; it adds no behaviour to AuthChallenge.
     */
    public static final Companion Companion = new Companion(null);
    private String realm;
    private String reqtokentemplate;
    private String reason;
    private String locations;
    private String servicerootHint;

    public final String getReason() {
        return this.reason;
    }

    public final String getLocations() {
        return this.locations;
    }

    public final String getServicerootHint() {
        return this.servicerootHint;
    }

    public AuthChallenge(String realm, String reqtokentemplate, String reason, String locations, String servicerootHint) {
        Intrinsics.checkParameterIsNotNull(realm, "realm");
        Intrinsics.checkParameterIsNotNull(reqtokentemplate, "reqtokentemplate");
        Intrinsics.checkParameterIsNotNull(reason, "reason");
        Intrinsics.checkParameterIsNotNull(locations, "locations");
        Intrinsics.checkParameterIsNotNull(servicerootHint, "servicerootHint");
        this.realm = realm;
        this.reqtokentemplate = reqtokentemplate;
        this.reason = reason;
        this.locations = locations;
        this.servicerootHint = servicerootHint;
    }

    /**
     * Checks realm, then locations, then the serviceroot hint, and reports only the first blank
     * one; for example, a blank realm together with blank locations gives the realm message.
     * reason and reqtokentemplate are never checked here.
     */
    public final void validate() throws AuthChallengeException {
        String errorMessage = "";
        if (StringsKt.isBlank(this.realm)) {
            errorMessage = "Mandatory attribute is empty  - realm";
        } else if (StringsKt.isBlank(this.locations)) {
            errorMessage = "Mandatory attribute is empty  - locations";
        } else if (StringsKt.isBlank(this.servicerootHint)) {
            errorMessage = "Mandatory attribute is empty  - serviceroot-hint";
        }

        // An empty message means all three checks passed, so the method returns normally.
        if (errorMessage.length() > 0) {
            throw new AuthChallengeException(errorMessage);
        }
    }

    // Third part of a realm made of exactly four dot-separated parts
    public final String extractRealmSegment() {
        String REALM_DELIMITER = ".";
        int REALM_PARTS_COUNT = 4;
        int REALM_INDEX = 2;
        // Limit 0 puts no cap on the number of splits: "a.b.c.d" gives four parts and returns "c",
        // while "a.b.c" gives three parts and returns the empty string.
        List parts = StringsKt.split(this.realm, new String[]{REALM_DELIMITER}, false, 0);
        return parts.size() == REALM_PARTS_COUNT ? (String) parts.get(REALM_INDEX) : "";
    }

    /**
     * True exactly when validate would not throw, so callers can test the same rule without
     * catching an exception.
     */
    public final boolean isComplete() {
        return !StringsKt.isBlank(this.realm) && !StringsKt.isBlank(this.locations) && !StringsKt.isBlank(this.servicerootHint);
    }

    /**
     * Matches reason exactly and case-sensitively, and several reasons share a code: "expired" and
     * "invalidtoken" both give 1, while "badpassword" and "badaccount" both give 3.
     */
    public final int getReasonCode() {
        switch (this.reason) {
            case "tokenSignatureNotVerified":
                return 1;
            case "notforthisservice":
                return 0;
            case "expired":
                return 1;
            case "badpassword":
                return 3;
            case "decryptfailed":
                return 1;
            case "wrongclaims":
                return 2;
            case "gatewayclaimsinconsistent":
                return 2;
            case "invalidAudience":
                return 1;
            case "badaccount":
                return 3;
            case "signatureinvalid":
                return 1;
            case "nottrusted":
                return 1;
            case "invalidtoken":
                return 1;
            case "passwordClaimNotFound":
                return 2;
            case "notoken":
                return 0;
            // Any reason not listed above yields 4.
            default:
                return 4;
        }
    }

    public final String getRealm() {
        return this.realm;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof AuthChallenge) {
                AuthChallenge challenge = (AuthChallenge) other;
                if (Intrinsics.areEqual(this.realm, challenge.realm) && Intrinsics.areEqual(this.reqtokentemplate, challenge.reqtokentemplate) && Intrinsics.areEqual(this.reason, challenge.reason) && Intrinsics.areEqual(this.locations, challenge.locations) && Intrinsics.areEqual(this.servicerootHint, challenge.servicerootHint)) {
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
        // Folds the fields in the order realm, reqtokentemplate, reason, locations,
        // servicerootHint, multiplying by 31 at each step; the null guards never trigger, because
        // the constructor rejects nulls and no code here reassigns the fields.
        int result = (this.realm != null ? this.realm.hashCode() : 0) * 31;
        result = (result + (this.reqtokentemplate != null ? this.reqtokentemplate.hashCode() : 0)) * 31;
        result = (result + (this.reason != null ? this.reason.hashCode() : 0)) * 31;
        result = (result + (this.locations != null ? this.locations.hashCode() : 0)) * 31;
        return result + (this.servicerootHint != null ? this.servicerootHint.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "AuthChallenge(realm=" + this.realm + ", reqtokentemplate=" + this.reqtokentemplate + ", reason=" + this.reason + ", locations=" + this.locations + ", servicerootHint=" + this.servicerootHint + ")";
    }

    /**
     * Has no members; the public constructor ignores its marker argument and calls the private
     * one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
