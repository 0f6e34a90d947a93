/*
 * Static provider that hands generated injection code the AuthV3Model from VpnModules, which
 * builds one on the first call and returns it afterwards; checkNotNullFromProvides makes a null
 * result fail immediately with an exception.
 */
package app.di4;

import citrix.auth.AuthTabLauncher;
import citrix.auth.AuthV3Model;
import citrix.auth.WebViewSessionStore;
import features.FeatureFlagReader;
import app.log.Logger2;

import com.pelvaro.citrixvpn.customtabs.CustomTabsLauncher;

import javax.inject.Provider;
import dagger.internal.Preconditions;

public abstract class AuthV3ModelFactory implements Provider {
   public static AuthV3Model provideAuthV3Model(Logger2 logger, WebViewSessionStore authV3Service, AuthTabLauncher authV3LoginHelper, CustomTabsLauncher authV3WebViewSchemeProvider, FeatureFlagReader featureFlagReader) {
      return (AuthV3Model) Preconditions.checkNotNullFromProvides(VpnModules.INSTANCE.provideAuthV3Model(logger, authV3Service, authV3LoginHelper, authV3WebViewSchemeProvider, featureFlagReader));
   }
}
