/*
 * Holds four private string constants that name the code, state, scope and error parameters.
 */
package auth.challenge;

public final class OAuthParams {
        private final String codeParam = "code";
        private final String stateParam = "state";
        private final String scopeParam = "scope";
        private final String errorParam = "error";
}
