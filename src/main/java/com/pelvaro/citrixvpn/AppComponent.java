/*
 * Builds and wires the application's dependency graph as a tree of components: an application
 * component that owns every singleton, a retained component per activity lifecycle, activity and
 * fragment components below that, and a view-model component attached to the retained one.
 * AppComponent.builder() takes the application context module, and AppComponentImpl creates
 * fourteen lazily built singletons through one switch keyed by a numeric id, each wrapped so it is
 * created once and then reused. Child components keep references to their parents and reach the
 * singletons through the parent's provider fields, so every activity shares the same logger,
 * cookie manager, HTTP client builder and auth models. Each builder needs its required argument
 * set before build(), or the build fails.
 */
package com.pelvaro.citrixvpn;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;

import citrix.auth.AuthTabLauncher;
import citrix.auth.AuthV3Model;
import citrix.auth.AuthV3Service;
import citrix.auth.AuthenticateResponseParser;
import citrix.auth.ClassicAuthModel;
import citrix.auth.ClassicAuthService;
import citrix.auth.ClassicAuthService2;
import citrix.auth.SetClientResponseParser;
import citrix.auth.WebViewDoneResponseParser;
import citrix.auth.WebViewSessionStore;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import com.pelvaro.citrixvpn.customtabs.AuthV3RedirectActivity;
import com.pelvaro.citrixvpn.customtabs.AuthV3RedirectActivityMembersInjector;
import com.pelvaro.citrixvpn.customtabs.BaseAuthActivityMembersInjector;
import com.pelvaro.citrixvpn.customtabs.CustomChromeTabLauncherActivity;
import com.pelvaro.citrixvpn.customtabs.CustomChromeTabLauncherActivityMembersInjector;
import com.pelvaro.citrixvpn.customtabs.CustomTabActivityHelper;
import com.pelvaro.citrixvpn.customtabs.CustomTabsHelper;
import com.pelvaro.citrixvpn.customtabs.CustomTabsLauncher;
import com.pelvaro.citrixvpn.customtabs.SsoWebViewActivity;
import com.pelvaro.citrixvpn.customtabs.SsoWebViewActivityMembersInjector;
import com.pelvaro.citrixvpn.totp.TotpInfoFragment;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;

import app.di4.AuthV3ModelFactory;
import app.di4.ClassicAuthModelFactory;
import app.di4.CookieJarFactory;
import app.di4.CookieManagerFactory;
import app.di4.FeatureFlagReaderFactory;
import app.di4.LoggingInterceptorFactory;
import app.di4.OkHttpBuilderFactory;
import app.di4.VpnManagerFactory;
import app.di4.VpnProfilesRepositoryFactory;

import features.FeatureFlagReader;

import java.net.CookieManager;
import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

import app.log.Logger2;

import app.logging2.WorxLogAdapter;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import app.vpn.ConnectionStore;

/**
 * Abstract holder whose only public member is the static builder() factory; all component
 * implementations are nested private classes.
 */
public abstract class AppComponent {
   /**
    * Returns a new builder on every call; builders share no state.
    */
   public static AppComponentBuilder builder() {
      return new AppComponentBuilder();
   }

   /**
    * appModule has to be set before build(). The module is stored in AppComponentImpl and passed
    * to ApplicationContextModule_ProvideContextFactory.provideContext wherever a binding needs it.
    */
   public static final class AppComponentBuilder {
      /**
       * Stays null until appModule() is called, and build() rejects the builder while it is null.
       */
      private ApplicationContextModule appModule;

      public AppComponentBuilder appModule(final ApplicationContextModule appModuleParam) {
         // Null is rejected here, at the setter, instead of later at build().
         this.appModule = (ApplicationContextModule)Preconditions.checkNotNull(appModuleParam);
         return this;
      }

      public AppComponentBase build() {
         Preconditions.checkBuilderRequirement(this.appModule, ApplicationContextModule.class);
         // Each build() makes a new AppComponentImpl with its own providers, so singletons belong
         // to one built graph, not to the process.
         return new AppComponentImpl(this.appModule);
      }

      private AppComponentBuilder() {
      }
   }

   private static final class AppComponentImpl extends AppComponentBase {
      private final ApplicationContextModule appModule;
      /**
       * Self reference handed to SwitchingProvider and to child builders so they can reach this
       * graph's providers.
       */
      private final AppComponentImpl appComponentImpl;
      /**
       * Each provider field is assigned once in initializeProviders and holds a DoubleCheck
       * wrapper, so its object is built on the first get() and the same object is returned after
       * that, across threads too.
       */
      private Provider loggerProvider;
      private Provider cookieManagerProvider;
      private Provider cookieJarProvider;
      private Provider loggingInterceptorProvider;
      private Provider okHttpBuilderProvider;
      private Provider authV3ServiceProvider;
      private Provider featureFlagReaderProvider;
      private Provider authV3ModelProvider;
      private Provider classicAuthService2Provider;
      private Provider classicAuthModelProvider;
      /**
       * vpnManagerProvider (id 1) and vpnProfilesRepositoryProvider (id 11, handed out as
       * ConnectionStore) sit at the top of the chain and pull in most other singletons the first
       * time they are read.
       */
      private Provider vpnManagerProvider;
      private Provider vpnProfilesRepositoryProvider;
      /**
       * Supplies the CustomTabActivityHelper singleton (id 12).
       */
      private Provider customTabHelperProvider;
      /**
       * Supplies the CustomTabsHelper singleton (id 13).
       */
      private Provider customTabServiceListenerProvider;

      private AppComponentImpl(final ApplicationContextModule appModuleParam) {
         this.appComponentImpl = this;
         this.appModule = appModuleParam;
         // Every provider must be assigned before any get(), because SwitchingProvider reads
         // sibling fields when it is called; running initializeProviders inside the constructor
         // ensures this.
         this.initializeProviders(appModuleParam);
      }

      /**
       * Unscoped factory: each call builds a new AuthTabLauncher bound to the application context,
       * and it is called only while building the AuthV3Model singleton.
       */
      private AuthTabLauncher createNetworkClient() {
         return new AuthTabLauncher(ApplicationContextModule_ProvideContextFactory.provideContext(this.appModule));
      }

      /**
       * Unscoped like createNetworkClient; it builds a new CustomTabsLauncher and is used only for
       * the AuthV3Model singleton.
       */
      private CustomTabsLauncher createVpnClient() {
         return new CustomTabsLauncher(ApplicationContextModule_ProvideContextFactory.provideContext(this.appModule));
      }

      /**
       * The parser constructor declares XmlPullParserException, which is rethrown unchecked as
       * IllegalStateException so a parser setup failure stops the building of AuthV3Service. Each
       * call yields a new parser.
       */
      private SetClientResponseParser createSessionManager() {
         try { return new SetClientResponseParser((Logger2)this.loggerProvider.get()); } catch (org.xmlpull.v1.XmlPullParserException e) { throw new IllegalStateException(e); }
      }

      /**
       * Same wrapping as createSessionManager; each call yields a new WebViewDoneResponseParser
       * for AuthV3Service.
       */
      private WebViewDoneResponseParser createSessionStore() {
         try { return new WebViewDoneResponseParser((Logger2)this.loggerProvider.get()); } catch (org.xmlpull.v1.XmlPullParserException e) { throw new IllegalStateException(e); }
      }

      /**
       * Same wrapping as createSessionManager; each call yields a new AuthenticateResponseParser
       * for AuthV3Service.
       */
      private AuthenticateResponseParser createTokenStore() {
         try { return new AuthenticateResponseParser((Logger2)this.loggerProvider.get()); } catch (org.xmlpull.v1.XmlPullParserException e) { throw new IllegalStateException(e); }
      }

      /**
       * The order of assignment does not matter, since no provider calls get() during setup. Each
       * field is tied to its case in SwitchingProvider.get() only by the id, so an id with no
       * matching case ends in an AssertionError on first use.
       */
      private void initializeProviders(final ApplicationContextModule appModuleParam) {
         this.loggerProvider = DoubleCheck.provider(new SwitchingProvider(this.appComponentImpl, 0));
         this.cookieManagerProvider = DoubleCheck.provider(new SwitchingProvider(this.appComponentImpl, 6));
         this.cookieJarProvider = DoubleCheck.provider(new SwitchingProvider(this.appComponentImpl, 5));
         this.loggingInterceptorProvider = DoubleCheck.provider(new SwitchingProvider(this.appComponentImpl, 7));
         this.okHttpBuilderProvider = DoubleCheck.provider(new SwitchingProvider(this.appComponentImpl, 4));
         this.authV3ServiceProvider = DoubleCheck.provider(new SwitchingProvider(this.appComponentImpl, 3));
         this.featureFlagReaderProvider = DoubleCheck.provider(new SwitchingProvider(this.appComponentImpl, 8));
         this.authV3ModelProvider = DoubleCheck.provider(new SwitchingProvider(this.appComponentImpl, 2));
         this.classicAuthService2Provider = DoubleCheck.provider(new SwitchingProvider(this.appComponentImpl, 10));
         this.classicAuthModelProvider = DoubleCheck.provider(new SwitchingProvider(this.appComponentImpl, 9));
         this.vpnManagerProvider = DoubleCheck.provider(new SwitchingProvider(this.appComponentImpl, 1));
         this.vpnProfilesRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this.appComponentImpl, 11));
         this.customTabHelperProvider = DoubleCheck.provider(new SwitchingProvider(this.appComponentImpl, 12));
         this.customTabServiceListenerProvider = DoubleCheck.provider(new SwitchingProvider(this.appComponentImpl, 13));
      }

      /**
       * Sets the logger, VpnManager and ConnectionStore. Reading vpnManagerProvider builds the
       * whole auth and HTTP chain, and vpnProfilesRepositoryProvider then reuses that same
       * VpnManager.
       */
      private VpnApplication injectVpnApplication(final VpnApplication instance) {
         VpnApplicationMembersInjector.injectLogger(instance, (Logger2)this.loggerProvider.get());
         VpnApplicationMembersInjector.injectVpnManager(instance, (VpnManager)this.vpnManagerProvider.get());
         VpnApplicationMembersInjector.injectConnectionStore(instance, (ConnectionStore)this.vpnProfilesRepositoryProvider.get());
         return instance;
      }

      @Override
      public void inject(final VpnApplication vpnApplication) {
         this.injectVpnApplication(vpnApplication);
      }

      @Override
      public Set getDisableFragmentGetContextFix() {
         // Returns an empty set, so this component binds nothing for this Hilt flag.
         return ImmutableSet.of();
      }

      /**
       * Each call hands out a new builder, and each build() on it makes a separate
       * ActivityRetainedComponentImpl.
       */
      @Override
      public ActivityRetainedComponentBuilder retainedComponentBuilder() {
         return new ActivityRetainedComponentBuilder(this.appComponentImpl);
      }

      /**
       * These static accessors let the nested SwitchingProvider read this instance's private
       * state. The provider getters return the shared memoized wrappers, while the five
       * create-based ones return a new object on every call.
       */
      static ApplicationContextModule getAppModule(final AppComponentImpl component) {
         return component.appModule;
      }

      static Provider getLoggerProvider(final AppComponentImpl component) {
         return component.loggerProvider;
      }

      static Provider getCookieManagerProvider(final AppComponentImpl component) {
         return component.cookieManagerProvider;
      }

      static Provider getCookieJarProvider(final AppComponentImpl component) {
         return component.cookieJarProvider;
      }

      static Provider getLoggingInterceptorProvider(final AppComponentImpl component) {
         return component.loggingInterceptorProvider;
      }

      static Provider getOkHttpBuilderProvider(final AppComponentImpl component) {
         return component.okHttpBuilderProvider;
      }

      static Provider getAuthV3ServiceProvider(final AppComponentImpl component) {
         return component.authV3ServiceProvider;
      }

      static Provider getFeatureFlagReaderProvider(final AppComponentImpl component) {
         return component.featureFlagReaderProvider;
      }

      static Provider getAuthV3ModelProvider(final AppComponentImpl component) {
         return component.authV3ModelProvider;
      }

      static Provider getClassicAuthService2Provider(final AppComponentImpl component) {
         return component.classicAuthService2Provider;
      }

      static Provider getClassicAuthModelProvider(final AppComponentImpl component) {
         return component.classicAuthModelProvider;
      }

      static Provider getVpnManagerProvider(final AppComponentImpl component) {
         return component.vpnManagerProvider;
      }

      static Provider getCustomTabHelperProvider(final AppComponentImpl component) {
         return component.customTabHelperProvider;
      }

      static Provider getCustomTabServiceListenerProvider(final AppComponentImpl component) {
         return component.customTabServiceListenerProvider;
      }

      static AuthTabLauncher getNetworkClient(final AppComponentImpl component) {
         return component.createNetworkClient();
      }

      static CustomTabsLauncher getVpnClient(final AppComponentImpl component) {
         return component.createVpnClient();
      }

      static AuthenticateResponseParser getTokenStore(final AppComponentImpl component) {
         return component.createTokenStore();
      }

      static SetClientResponseParser getSessionManager(final AppComponentImpl component) {
         return component.createSessionManager();
      }

      static WebViewDoneResponseParser getSessionStore(final AppComponentImpl component) {
         return component.createSessionStore();
      }

      // Builds the singleton binding selected by id.
      private static final class SwitchingProvider implements Provider {
         private final AppComponentImpl appComponentImpl;
         private final int id;

         SwitchingProvider(final AppComponentImpl appComponentImplParam, final int idParam) {
            this.appComponentImpl = appComponentImplParam;
            this.id = idParam;
         }

         @Override
         public Object get() {
            // Example trace: the first VpnManager request runs case 1, which asks for AuthV3Model
            // (case 2), which asks for AuthV3Service (case 3), which in turn needs the OkHttp
            // builder (case 4), the cookie jar (case 5) and the cookie manager (case 6). Case 1
            // then builds ClassicAuthModel (case 9) and ClassicAuthService2 (case 10), which reuse
            // the builder from case 4 and the manager from case 6.
            switch (this.id) {
               case 0:
                  // Has no dependencies and is read by most other cases, so they all share one
                  // WorxLogAdapter.
                  return new WorxLogAdapter();
               case 1:
                  return VpnManagerFactory.provideVpnManager(ApplicationContextModule_ProvideContextFactory.provideContext(AppComponentImpl.getAppModule(this.appComponentImpl)), (AuthV3Model)AppComponentImpl.getAuthV3ModelProvider(this.appComponentImpl).get(), (ClassicAuthModel)AppComponentImpl.getClassicAuthModelProvider(this.appComponentImpl).get(), (Logger2)AppComponentImpl.getLoggerProvider(this.appComponentImpl).get());
               case 2:
                  // The AuthV3Service singleton is passed in as a WebViewSessionStore, and the two
                  // launchers are new instances from their unscoped factories.
                  return AuthV3ModelFactory.provideAuthV3Model((Logger2)AppComponentImpl.getLoggerProvider(this.appComponentImpl).get(), (WebViewSessionStore)AppComponentImpl.getAuthV3ServiceProvider(this.appComponentImpl).get(), AppComponentImpl.getNetworkClient(this.appComponentImpl), AppComponentImpl.getVpnClient(this.appComponentImpl), (FeatureFlagReader)AppComponentImpl.getFeatureFlagReaderProvider(this.appComponentImpl).get());
               case 3:
                  // The three parsers are new objects on each call, but this case runs once under
                  // DoubleCheck, so AuthV3Service gets exactly one of each.
                  return new AuthV3Service((Logger2)AppComponentImpl.getLoggerProvider(this.appComponentImpl).get(), AppComponentImpl.getTokenStore(this.appComponentImpl), AppComponentImpl.getSessionStore(this.appComponentImpl), AppComponentImpl.getSessionManager(this.appComponentImpl), (OkHttpClient.Builder)AppComponentImpl.getOkHttpBuilderProvider(this.appComponentImpl).get(), (CookieManager)AppComponentImpl.getCookieManagerProvider(this.appComponentImpl).get());
               case 4:
                  // This one OkHttpClient.Builder instance is handed to both AuthV3Service and
                  // ClassicAuthService2.
                  return OkHttpBuilderFactory.provideOkHttpBuilder((JavaNetCookieJar)AppComponentImpl.getCookieJarProvider(this.appComponentImpl).get(), (HttpLoggingInterceptor)AppComponentImpl.getLoggingInterceptorProvider(this.appComponentImpl).get());
               case 5:
                  // Built from the shared CookieManager singleton of case 6, the same instance
                  // that both auth services receive directly.
                  return CookieJarFactory.provideCookieJar((CookieManager)AppComponentImpl.getCookieManagerProvider(this.appComponentImpl).get());
               case 6:
                  return CookieManagerFactory.provideCookieManager();
               case 7:
                  return LoggingInterceptorFactory.provideLoggingInterceptor();
               case 8:
                  return FeatureFlagReaderFactory.provideFeatureFlagReader();
               case 9:
                  // ClassicAuthService2 from case 10 is passed in as a ClassicAuthService.
                  return ClassicAuthModelFactory.provideClassicAuthModel((Logger2)AppComponentImpl.getLoggerProvider(this.appComponentImpl).get(), (ClassicAuthService)AppComponentImpl.getClassicAuthService2Provider(this.appComponentImpl).get());
               case 10:
                  return new ClassicAuthService2((Logger2)AppComponentImpl.getLoggerProvider(this.appComponentImpl).get(), (OkHttpClient.Builder)AppComponentImpl.getOkHttpBuilderProvider(this.appComponentImpl).get(), (CookieManager)AppComponentImpl.getCookieManagerProvider(this.appComponentImpl).get());
               case 11:
                  // Reuses the VpnManager singleton from case 1 and builds it first if it does not
                  // exist yet.
                  return VpnProfilesRepositoryFactory.provideVpnProfilesRepository(ApplicationContextModule_ProvideContextFactory.provideContext(AppComponentImpl.getAppModule(this.appComponentImpl)), (VpnManager)AppComponentImpl.getVpnManagerProvider(this.appComponentImpl).get());
               case 12:
                  return new CustomTabActivityHelper((Logger2)AppComponentImpl.getLoggerProvider(this.appComponentImpl).get(), (FeatureFlagReader)AppComponentImpl.getFeatureFlagReaderProvider(this.appComponentImpl).get());
               case 13:
                  return new CustomTabsHelper((Logger2)AppComponentImpl.getLoggerProvider(this.appComponentImpl).get());
               default:
                  // Reached only for an id that has no case above.
                  throw new AssertionError(this.id);
            }
         }
      }
   }

   /**
    * View-model level component, one per ViewModelComponentBuilder.build(), which keeps references
    * to the app and retained components it was built under.
    */
   private static final class ViewModelFactoriesImpl extends ViewModelComponentBase {
      private final ActivityRetainedComponentImpl activityRetainedComponentImpl;
      private final ViewModelFactoriesImpl viewModelFactoriesImpl;
      private final AppComponentImpl appComponentImpl;

      private ViewModelFactoriesImpl(final AppComponentImpl appComponentImplParam, final ActivityRetainedComponentImpl activityRetainedComponentImplParam, final SavedStateHandle savedState, final ViewModelLifecycle viewModelLifecycle) {
         this.viewModelFactoriesImpl = this;
         this.appComponentImpl = appComponentImplParam;
         this.activityRetainedComponentImpl = activityRetainedComponentImplParam;
      }

      @Override
      public Map getHiltViewModelMap() {
         // Empty map, so this component binds no view models.
         return ImmutableMap.of();
      }
   }

   /**
    * One instance per ActivityRetainedComponentBuilder.build(), owning the retained lifecycle for
    * the activities built from it.
    */
   private static final class ActivityRetainedComponentImpl extends ActivityRetainedComponentBase {
      private final ActivityRetainedComponentImpl activityRetainedComponentImpl;
      private final AppComponentImpl appComponentImpl;
      private Provider activityRetainedLifecycleProvider;

      private ActivityRetainedComponentImpl(final AppComponentImpl appComponentImplParam) {
         this.activityRetainedComponentImpl = this;
         this.appComponentImpl = appComponentImplParam;
         this.initialize();
      }

      private void initialize() {
         // DoubleCheck makes the lifecycle a per-component singleton, so every
         // getActivityRetainedLifecycle() call on this instance returns the same object.
         this.activityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider(this.appComponentImpl, this.activityRetainedComponentImpl, 0));
      }

      @Override
      public ActivityComponentBuilder activityComponentBuilder() {
         // New builder per call; each activity component built from it shares this retained
         // component and the app singletons.
         return new ActivityComponentBuilder(this.appComponentImpl, this.activityRetainedComponentImpl);
      }

      @Override
      public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
         return (ActivityRetainedLifecycle)this.activityRetainedLifecycleProvider.get();
      }

      private static final class SwitchingProvider implements Provider {
         private final AppComponentImpl appComponentImpl;
         private final ActivityRetainedComponentImpl activityRetainedComponentImpl;
         private final int id;

         SwitchingProvider(final AppComponentImpl appComponentImplParam, final ActivityRetainedComponentImpl activityRetainedComponentImplParam, final int idParam) {
            this.appComponentImpl = appComponentImplParam;
            this.activityRetainedComponentImpl = activityRetainedComponentImplParam;
            this.id = idParam;
         }

         @Override
         public Object get() {
            // Only id 0 is defined here, and these ids are separate from the ids in
            // AppComponentImpl.SwitchingProvider.
            if (this.id == 0) {
               return ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
            } else {
               throw new AssertionError(this.id);
            }
         }
      }
   }

   /**
    * Collects the SavedStateHandle and the ViewModelLifecycle that a ViewModelFactoriesImpl
    * requires.
    */
   private static final class ViewModelComponentBuilder implements dagger.hilt.android.internal.builders.ViewModelComponentBuilder {
      private SavedStateHandle owner;
      private ViewModelLifecycle handleHolder;
      private final AppComponentImpl appComponentImpl;
      private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

      private ViewModelComponentBuilder(final AppComponentImpl appComponentImplParam, final ActivityRetainedComponentImpl activityRetainedComponentImplParam) {
         this.appComponentImpl = appComponentImplParam;
         this.activityRetainedComponentImpl = activityRetainedComponentImplParam;
      }

      @Override
      public ViewModelComponentBuilder viewModelLifecycle(final ViewModelLifecycle handleHolderParam) {
         // Null is rejected at the setter, as in savedStateHandle().
         this.handleHolder = (ViewModelLifecycle)Preconditions.checkNotNull(handleHolderParam);
         return this;
      }

      @Override
      public ViewModelComponentBuilder savedStateHandle(final SavedStateHandle owner) {
         this.owner = (SavedStateHandle)Preconditions.checkNotNull(owner);
         return this;
      }

      /**
       * Both owner and handle holder are handed on, so set them with savedStateHandle() and
       * viewModelLifecycle() before calling build().
       */
      @Override
      public ViewModelComponentBase build() {
         Preconditions.checkBuilderRequirement(this.owner, SavedStateHandle.class);
         Preconditions.checkBuilderRequirement(this.handleHolder, ViewModelLifecycle.class);
         return new ViewModelFactoriesImpl(this.appComponentImpl, this.activityRetainedComponentImpl, this.owner, this.handleHolder);
      }
   }

   /**
    * Builds one FragmentComponentImpl per fragment, chained to the activity component that created
    * this builder.
    */
   private static final class FragmentComponentBuilder implements dagger.hilt.android.internal.builders.FragmentComponentBuilder {
      private final AppComponentImpl appComponentImpl;
      private final ActivityRetainedComponentImpl activityRetainedComponentImpl;
      private final ActivityComponentImpl activityComponentImpl;
      private Fragment fragment;

      private FragmentComponentBuilder(final AppComponentImpl appComponentImplParam, final ActivityRetainedComponentImpl activityRetainedComponentImplParam, final ActivityComponentImpl activityComponentImplParam) {
         this.appComponentImpl = appComponentImplParam;
         this.activityRetainedComponentImpl = activityRetainedComponentImplParam;
         this.activityComponentImpl = activityComponentImplParam;
      }

      @Override
      public FragmentComponentBuilder fragment(final Fragment instance) {
         this.fragment = (Fragment)Preconditions.checkNotNull(instance);
         return this;
      }

      /**
       * Set the fragment with fragment() before calling build().
       */
      @Override
      public FragmentComponentBase build() {
         Preconditions.checkBuilderRequirement(this.fragment, Fragment.class);
         return new FragmentComponentImpl(this.appComponentImpl, this.activityRetainedComponentImpl, this.activityComponentImpl, this.fragment);
      }
   }

   /**
    * Builds an ActivityComponentImpl for one Activity under the retained component that created
    * this builder.
    */
   private static final class ActivityComponentBuilder implements dagger.hilt.android.internal.builders.ActivityComponentBuilder {
      private final AppComponentImpl appComponentImpl;
      private final ActivityRetainedComponentImpl activityRetainedComponentImpl;
      private Activity activity;

      private ActivityComponentBuilder(final AppComponentImpl appComponentImplParam, final ActivityRetainedComponentImpl activityRetainedComponentImplParam) {
         this.appComponentImpl = appComponentImplParam;
         this.activityRetainedComponentImpl = activityRetainedComponentImplParam;
      }

      @Override
      public ActivityComponentBuilder activity(final Activity instance) {
         this.activity = (Activity)Preconditions.checkNotNull(instance);
         return this;
      }

      /**
       * Set the activity with activity() before calling build().
       */
      @Override
      public ActivityBaseComponent build() {
         Preconditions.checkBuilderRequirement(this.activity, Activity.class);
         return new ActivityComponentImpl(this.appComponentImpl, this.activityRetainedComponentImpl, this.activity);
      }
   }

   /**
    * Injects activities from the application singletons; each inject overload delegates to a
    * private helper that sets the fields and returns the same instance.
    */
   private static final class ActivityComponentImpl extends ActivityBaseComponent {
      private final ActivityComponentImpl activityComponentImpl;
      private final AppComponentImpl appComponentImpl;
      private final ActivityRetainedComponentImpl activityRetainedComponentImpl;

      private ActivityComponentImpl(final AppComponentImpl appComponentImplParam, final ActivityRetainedComponentImpl activityRetainedComponentImplParam, final Activity activityParam) {
         this.activityComponentImpl = this;
         this.appComponentImpl = appComponentImplParam;
         this.activityRetainedComponentImpl = activityRetainedComponentImplParam;
      }

      private AuthV3RedirectActivity injectAuthV3RedirectActivity(final AuthV3RedirectActivity instance) {
         AuthV3RedirectActivityMembersInjector.injectLogger(instance, (Logger2)this.appComponentImpl.loggerProvider.get());
         return instance;
      }

      /**
       * Sets four members: the logger, both custom tab helpers, and the AuthV3Model through the
       * base auth activity's injector, so this launcher shares one model with SsoWebViewActivity.
       */
      private CustomChromeTabLauncherActivity injectCustomChromeTabLauncherActivity(final CustomChromeTabLauncherActivity instance) {
         CustomChromeTabLauncherActivityMembersInjector.injectLogger(instance, (Logger2)this.appComponentImpl.loggerProvider.get());
         CustomChromeTabLauncherActivityMembersInjector.injectCustomTabActivityHelper(instance, (CustomTabActivityHelper)this.appComponentImpl.customTabHelperProvider.get());
         CustomChromeTabLauncherActivityMembersInjector.injectCustomTabsHelper(instance, (CustomTabsHelper)this.appComponentImpl.customTabServiceListenerProvider.get());
         BaseAuthActivityMembersInjector.injectAuthV3Model(instance, (AuthV3Model)this.appComponentImpl.authV3ModelProvider.get());
         return instance;
      }

      private SsoWebViewActivity injectSsoWebViewActivity(final SsoWebViewActivity instance) {
         SsoWebViewActivityMembersInjector.injectLogger(instance, (Logger2)this.appComponentImpl.loggerProvider.get());
         SsoWebViewActivityMembersInjector.injectAuthV3Model(instance, (AuthV3Model)this.appComponentImpl.authV3ModelProvider.get());
         return instance;
      }

      /**
       * MainActivity receives no members from this component.
       */
      @Override
      public void injectMainActivity(final MainActivity activity) {
      }

      @Override
      public void inject(final AuthV3RedirectActivity activity) {
         this.injectAuthV3RedirectActivity(activity);
      }

      @Override
      public void inject(final CustomChromeTabLauncherActivity activity) {
         this.injectCustomChromeTabLauncherActivity(activity);
      }

      @Override
      public void inject(final SsoWebViewActivity activity) {
         this.injectSsoWebViewActivity(activity);
      }

      /**
       * AuthenticationActivity likewise receives no members here.
       */
      @Override
      public void injectAuthenticationActivity(final AuthenticationActivity activity) {
      }

      @Override
      public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
         // Each call pairs an empty key set with a new ViewModelComponentBuilder tied to this
         // activity's retained component, so view-model components attach to the retained
         // component, not to this activity component.
         return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(ImmutableSet.of(), new ViewModelComponentBuilder(this.appComponentImpl, this.activityRetainedComponentImpl));
      }

      @Override
      public FragmentComponentBuilder fragmentComponentBuilder() {
         return new FragmentComponentBuilder(this.appComponentImpl, this.activityRetainedComponentImpl, this.activityComponentImpl);
      }
   }

   /**
    * Fragment-level component that holds references to all three parent components.
    */
   private static final class FragmentComponentImpl extends FragmentComponentBase {
      private final ActivityRetainedComponentImpl activityRetainedComponentImpl;
      private final ActivityComponentImpl activityComponentImpl;
      private final FragmentComponentImpl fragmentComponentImpl;
      private final AppComponentImpl appComponentImpl;

      private FragmentComponentImpl(final AppComponentImpl appComponentImplParam, final ActivityRetainedComponentImpl activityRetainedComponentImplParam, final ActivityComponentImpl activityComponentImplParam, final Fragment fragmentParam) {
         this.fragmentComponentImpl = this;
         this.appComponentImpl = appComponentImplParam;
         this.activityRetainedComponentImpl = activityRetainedComponentImplParam;
         this.activityComponentImpl = activityComponentImplParam;
      }

      /**
       * Both listener callbacks have empty bodies, so the fragments passed in receive nothing from
       * this component.
       */
      @Override
      public void onValidatorReady(final VpnConnectionsFragment validator) {
      }

      @Override
      public void onInfoReady(final TotpInfoFragment fragment) {
      }
   }

   private static final class ActivityRetainedComponentBuilder implements dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder {
      private final AppComponentImpl appComponentImpl;

      private ActivityRetainedComponentBuilder(final AppComponentImpl appComponentImplParam) {
         this.appComponentImpl = appComponentImplParam;
      }

      @Override
      public ActivityRetainedComponentBase build() {
         // Each build() yields a new retained component with its own lifecycle provider, while the
         // app singletons stay shared.
         return new ActivityRetainedComponentImpl(this.appComponentImpl);
      }
   }
}
