/*
 * Contract the host app supplies to the AML module: token access, an enabled flag, store lookup
 * and removal, a session supplier and HTTP client setup.
 */
package app.di3;

import app.provider.TypedSupplier;
import okhttp3.OkHttpClient;
import com.pelvaro.authmanagerlite.data.model.TokenRequestBase;

public interface AmlClientDependency {
    OkHttpClient.Builder getAuthState();

    String getToken();

    Boolean isEnabled();

    void removeStore(String str);

    TypedSupplier getSession();

    void setToken(String str);

    TokenRequestBase getStoreInfo(String str);
}
