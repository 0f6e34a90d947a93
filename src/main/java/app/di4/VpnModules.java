package app.di4;

import android.content.Context;

import citrix.auth.AuthTabLauncher;
import citrix.auth.AuthV3Model;
import citrix.auth.ClassicAuthModel;
import citrix.auth.ClassicAuthService;
import citrix.auth.WebViewSessionStore;
import features.FeatureFlagReader;
import app.log.Logger2;
import app.util.VpnUtils;
import app.vpn.ConnectionStore;
import app.vpn.ManagedConfigLoader;

import com.pelvaro.citrixvpn.AppHolder;
import com.pelvaro.citrixvpn.VpnManager;
import com.pelvaro.citrixvpn.customtabs.CustomTabsLauncher;
import com.pelvaro.worx.sdk.CtxLog;

import kotlin.jvm.internal.Intrinsics;

/**
 * Keeps process-wide instances. Once one exists, later calls return it and ignore their arguments.
 */
public final class VpnModules {
   private static volatile AuthV3Model authV3ModelInstance;
   private static volatile ClassicAuthModel classicAuthModelInstance;
   private static volatile boolean vpnInitialized;
   private static volatile boolean profilesInitialized;
   public static final VpnModules INSTANCE;
   public static final int MODULE_VERSION = 8;

   private VpnModules() {
   }

   public final AuthV3Model provideAuthV3Model(Logger2 logger, WebViewSessionStore authV3Service, AuthTabLauncher authV3LoginHelper, CustomTabsLauncher authV3WebViewSchemeProvider, FeatureFlagReader featureFlagReader) {
      Intrinsics.checkNotNullParameter(logger, "logger");
      Intrinsics.checkNotNullParameter(authV3Service, "authV3Service");
      Intrinsics.checkNotNullParameter(authV3LoginHelper, "authV3LoginHelper");
      Intrinsics.checkNotNullParameter(authV3WebViewSchemeProvider, "authV3WebViewSchemeProvider");
      Intrinsics.checkNotNullParameter(featureFlagReader, "featureFlagReader");
      AuthV3Model current;
      // After the first creation, the stored model is returned whatever logger or services are
      // passed.
      if (authV3ModelInstance != null) {
         current = authV3ModelInstance;
         if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("authV3Model");
            return null;
         }

         return current;
      } else {
         // Stored before returning so that every later call reuses it.
         authV3ModelInstance = new AuthV3Model(logger, authV3Service, authV3LoginHelper, authV3WebViewSchemeProvider, featureFlagReader);
         current = authV3ModelInstance;
         if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("authV3Model");
            return null;
         } else {
            return current;
         }
      }
   }

   public final ClassicAuthModel provideClassicAuthModel(Logger2 logger, ClassicAuthService classicAuthService) {
      Intrinsics.checkNotNullParameter(logger, "logger");
      Intrinsics.checkNotNullParameter(classicAuthService, "classicAuthService");
      ClassicAuthModel current;
      // Same reuse rule as provideAuthV3Model: later arguments are ignored.
      if (classicAuthModelInstance != null) {
         current = classicAuthModelInstance;
         if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("classicAuthModel");
            return null;
         }

         return current;
      } else {
         classicAuthModelInstance = new ClassicAuthModel(logger, classicAuthService);
         current = classicAuthModelInstance;
         if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("classicAuthModel");
            return null;
         } else {
            return current;
         }
      }
   }

   /**
    * Profiles load once per process. Device admin selects managed configurations with certificate
    * pinning; otherwise unmanaged profiles load.
    */
   public final ConnectionStore provideVpnProfilesRepository(Context context, VpnManager vpnManager) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(vpnManager, "vpnManager");
      if (!profilesInitialized) {
         CtxLog.Info("AppModules", "Initializing VpnProfilesRepository");
         // initialize must run before getInstance, which every later step and call relies on.
         ConnectionStore.initialize(context, vpnManager);
         ConnectionStore repository = ConnectionStore.getInstance();
         repository.loadProfiles();
         if (VpnUtils.hasDeviceAdmin(context)) {
            ManagedConfigLoader.loadManagedConfigurations(context);
         } else {
            repository.loadUnmanagedProfiles();
         }
         // The pins come from whichever profiles loaded; the trust manager needs SolleNo either way.
         VpnUtils.initSolleNo();

         // Set only after loading finishes, so an exception above leaves it false and the next
         // call retries.
         profilesInitialized = true;
      }

      ConnectionStore instance = ConnectionStore.getInstance();
      Intrinsics.checkNotNullExpressionValue(instance, "getInstance()");
      return instance;
   }

   public final VpnManager provideVpnManager(Context context, AuthV3Model authV3Model, ClassicAuthModel classicAuthModel, Logger2 logger) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(authV3Model, "authV3Model");
      Intrinsics.checkNotNullParameter(classicAuthModel, "classicAuthModel");
      Intrinsics.checkNotNullParameter(logger, "logger");
      // The app initializer runs before VpnManager.init. Both run once, and the flag stays false
      // if either throws.
      if (!vpnInitialized) {
         CtxLog.Info("AppModules", "Initializing VpnManager");
         AppHolder.Companion.getOrCreate(context, logger);
         VpnManager.init(context, authV3Model, classicAuthModel);
         vpnInitialized = true;
      }

      VpnManager instance = VpnManager.getInstance();
      Intrinsics.checkNotNullExpressionValue(instance, "getInstance()");
      return instance;
   }

   static {
      INSTANCE = new VpnModules();
      CtxLog.Info("AppModules", "Initializing VpnModules");
   }
}
