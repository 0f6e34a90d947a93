package oidc;

/**
 * The OIDC discovery-endpoint repository that PrimaryTokenRepository looks up through Koin.
 */
public interface OIDCDiscoveryEndpointRepository {
}
