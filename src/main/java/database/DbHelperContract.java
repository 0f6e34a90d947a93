package database;

import com.pelvaro.authmanagerlite.data.model.RequestParamInternal;

import io.reactivex.Observable;

/**
 * The token database as the network source sees it while following a challenge chain: the
 * secondary helper reads and discards secondary tokens, the primary helper primary ones.
 */
public interface DbHelperContract {
    void discardToken(RequestParamInternal requestParamInternal);

    Observable requestTokenForUrl(String serviceUrl);

    Observable requestToken(RequestParamInternal requestParamInternal);
}
