package database;

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;

/**
 * Destroys a primary token on the server that issued it.
 */
public interface DestroyTokensUtils {
    int destroyToken(RequestTokenResponse requestTokenResponse);
}
