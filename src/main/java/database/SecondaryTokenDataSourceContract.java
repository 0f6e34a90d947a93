package database;

import com.pelvaro.authmanagerlite.data.model.RequestParamInternal;
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal;

import io.reactivex.Observable;

/**
 * A source of secondary tokens and auth challenges: the token database (DSAuthDbDataSource) or the
 * network (DSAuthNetworkDataSource), told apart by their Koin names. The network source supports
 * only getToken and resolveAuthChallenge.
 */
public interface SecondaryTokenDataSourceContract {
    void discardToken(RequestParamInternal requestParamInternal);

    void discardTokensForUrl(String storeUrl);

    Observable getToken(RequestParamInternal requestParamInternal);

    Observable getAuthChallengeForUrl(String serviceUrl);

    void saveAuthChallenge(UrlChallengeParamInternal urlChallengeParamInternal);

    Observable resolveAuthChallenge(TokenRequestParams tokenRequest);
}
