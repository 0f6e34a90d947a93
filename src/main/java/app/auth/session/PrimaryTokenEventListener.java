/*
 * Overrides two publish callbacks from DSAuthDbDataSource; each passes an EventConstant value to
 * removeStore on the object returned by the inherited getAmlClientDependency.
 */
package app.auth.session;

import app.di3.KoinPropertyHost;

import com.pelvaro.authmanagerlite.data.EventConstant;

public final class PrimaryTokenEventListener extends DSAuthDbDataSource implements KoinPropertyHost {
    public PrimaryTokenEventListener() {
    }

    @Override
    public void publishSecondaryTokenNotObtained() {
        this.getAmlClientDependency().removeStore(EventConstant.Companion.getPRIMARY_TOKEN_NOT_OBTAINED());
    }

    @Override
    public void publishSecondaryTokenObtained() {
        this.getAmlClientDependency().removeStore(EventConstant.Companion.getPRIMARY_TOKEN_OBTAINED());
    }
}
