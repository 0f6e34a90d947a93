package oidc;

/**
 * The OIDC token database helper that the OAuth sources look up through Koin.
 */
public interface OidcDbOperationHelper {
}
