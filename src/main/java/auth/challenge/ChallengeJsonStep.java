/*
 * Turns a stored JSON string into an AuthChallenge through the ParseStep sequence: parse
 * deserializes the text with the Gson that the base class injects, and validate casts that result
 * back and hands it to the challenge's own validate, which can throw AuthChallengeException.
 */
package auth.challenge;

import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException;
import com.pelvaro.authmanagerlite.data.model.AuthChallenge;

import kotlin.jvm.internal.Intrinsics;

public final class ChallengeJsonStep extends ParseStep {

    private final String json;

    @Override
    public void validate(Object t) throws AuthChallengeException {
        AuthChallenge challenge = (AuthChallenge)t;
        this.validateChallenge(challenge);
    }

    @Override
    public Object parse() {
        return this.parseJson();
    }

    public AuthChallenge parseJson() {
        Object parsed = this.getGson2().fromJson(this.json, AuthChallenge.class);
        // Throws NullPointerException if Gson yields null, so callers never receive a null
        // challenge.
        Intrinsics.checkNotNullExpressionValue(parsed, "gson.fromJson(input, AuthChallenge::class.java)");
        return (AuthChallenge)parsed;
    }

    public void validateChallenge(AuthChallenge t) throws AuthChallengeException {
        Intrinsics.checkNotNullParameter(t, "t");
        t.validate();
    }

    public ChallengeJsonStep(String input) {
        super();
        Intrinsics.checkNotNullParameter(input, "input");
        this.json = input;
    }
}
