/*
 * Static provider returning the process-wide VpnManager from VpnModules, which initializes it on
 * the first call with these arguments; later calls ignore them and only fetch the instance.
 */
package app.di4;

import android.content.Context;

import citrix.auth.AuthV3Model;
import citrix.auth.ClassicAuthModel;
import app.log.Logger2;

import com.pelvaro.citrixvpn.VpnManager;

import javax.inject.Provider;
import dagger.internal.Preconditions;

public abstract class VpnManagerFactory implements Provider {
   public static VpnManager provideVpnManager(Context context, AuthV3Model authV3Model, ClassicAuthModel classicAuthModel, Logger2 logger) {
      return (VpnManager) Preconditions.checkNotNullFromProvides(VpnModules.INSTANCE.provideVpnManager(context, authV3Model, classicAuthModel, logger));
   }
}
