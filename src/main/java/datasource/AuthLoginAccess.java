package datasource;

/**
 * The sign-in access that token network sources are handed through Koin.
 */
public interface AuthLoginAccess {
}
