/*
 * Contract for keeping one current token, with string-keyed lookups of entries, indices, retry
 * counts and token responses, plus a three-string update that returns an int.
 */
package app.token;

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;

import java.util.ArrayList;

public interface TokenStore {
    public abstract String getToken();

    public abstract void setToken(String str);

    int getAttemptCount();
    int getIndex(String str);

    ArrayList getEntries(String str);

    RequestTokenResponse getTokenResponse(String str);

    int getRetryCount(String str);

    int updateToken(String str, String str2, String str3);
}
