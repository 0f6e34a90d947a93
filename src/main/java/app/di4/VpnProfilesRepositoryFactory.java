/*
 * Static provider returning the ConnectionStore singleton from VpnModules, which runs its one-time
 * profile loading on the first call; a null result fails at once.
 */
package app.di4;

import android.content.Context;

import app.vpn.ConnectionStore;

import com.pelvaro.citrixvpn.VpnManager;

import javax.inject.Provider;
import dagger.internal.Preconditions;

public abstract class VpnProfilesRepositoryFactory implements Provider {
   public static ConnectionStore provideVpnProfilesRepository(Context context, VpnManager vpnManager) {
      return (ConnectionStore) Preconditions.checkNotNullFromProvides(VpnModules.INSTANCE.provideVpnProfilesRepository(context, vpnManager));
   }
}
