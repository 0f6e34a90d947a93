package app.di3;

/**
 * The app-state helper that token network sources are handed through Koin.
 */
public interface AppStateHelperImpl {
}
