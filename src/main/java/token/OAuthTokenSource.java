package token;

/**
 * A source of OAuth (OIDC) tokens: the network, the token database or a trusted app, told apart
 * by their Koin names.
 */
public interface OAuthTokenSource {
}
