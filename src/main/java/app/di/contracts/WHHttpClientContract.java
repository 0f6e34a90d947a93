package app.di.contracts;

/**
 * The WH container's HTTP client provider.
 */
public interface WHHttpClientContract {
}
