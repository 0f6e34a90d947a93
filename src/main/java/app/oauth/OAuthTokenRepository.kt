package app.oauth

/**
 * The primary (store/OIDC) token repository, PrimaryTokenRepository.
 */
interface OAuthTokenRepository
