package datasource;

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;

/**
 * A source of primary (store) tokens. Each source supports only some of the operations; the
 * others throw UnsupportedOperationException.
 */
public interface DSAuthPrimaryTokenDataSource {
    default boolean logout(RequestTokenResponse requestTokenResponse, String storeUrl) {
        throw new UnsupportedOperationException();
    }

    default boolean saveToken(RequestTokenResponse requestTokenResponse, String storeUrl) {
        throw new UnsupportedOperationException();
    }
}
