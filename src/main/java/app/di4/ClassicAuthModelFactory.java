/*
 * Static provider returning the ClassicAuthModel that VpnModules caches, built on the first call
 * from the given logger and service, with a null check from Dagger's Preconditions.
 */
package app.di4;

import citrix.auth.ClassicAuthModel;
import citrix.auth.ClassicAuthService;
import app.log.Logger2;

import javax.inject.Provider;
import dagger.internal.Preconditions;

public abstract class ClassicAuthModelFactory implements Provider {
   public static ClassicAuthModel provideClassicAuthModel(Logger2 logger, ClassicAuthService classicAuthService) {
      return (ClassicAuthModel) Preconditions.checkNotNullFromProvides(VpnModules.INSTANCE.provideClassicAuthModel(logger, classicAuthService));
   }
}
