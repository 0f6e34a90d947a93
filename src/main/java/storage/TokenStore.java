package storage;

/**
 * The in-memory token cache that each token network source owns.
 */
public final class TokenStore {
}
