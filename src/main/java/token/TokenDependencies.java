package token;

/**
 * What the OAuth token sources need from the trusted apps (TrustedAppsTokenDependencies).
 */
public interface TokenDependencies {
}
