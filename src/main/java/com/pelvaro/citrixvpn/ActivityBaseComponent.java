/*
 * Abstract activity-level component type that combines the injection methods for the
 * authentication, main, redirect, custom tab launcher and SSO web view activities with Hilt's
 * activity entry points.
 */
package com.pelvaro.citrixvpn;

import com.pelvaro.citrixvpn.customtabs.AuthV3RedirectActivityInjector;
import com.pelvaro.citrixvpn.customtabs.CustomChromeTabLauncherActivityInjector;
import com.pelvaro.citrixvpn.customtabs.SsoWebViewActivityInjector;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponent;

/**
 * ActivityComponentImpl in AppComponent extends this and supplies every injection method.
 */
public abstract class ActivityBaseComponent implements
        AuthenticationActivityInjector, MainActivityInjector, AuthV3RedirectActivityInjector,
        CustomChromeTabLauncherActivityInjector, SsoWebViewActivityInjector, ActivityComponent,
        DefaultViewModelFactories.ActivityEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint,
        GeneratedComponent {
}
