package com.pelvaro.citrixvpn;

import com.pelvaro.citrixvpn.customtabs.AuthV3RedirectActivityInjector;
import com.pelvaro.citrixvpn.customtabs.CustomChromeTabLauncherActivityInjector;
import com.pelvaro.citrixvpn.customtabs.SsoWebViewActivityInjector;

import dagger.hilt.android.internal.managers.f_2;

/**
 * Gathers every activity injector interface. ActivityComponentImpl supplies them all, two with
 * empty bodies that inject nothing.
 */
public abstract class ActivityBaseComponent implements
        AuthenticationActivityInjector, MainActivityInjector, AuthV3RedirectActivityInjector,
        CustomChromeTabLauncherActivityInjector, SsoWebViewActivityInjector, hb.a_2, lb.a_2.a_3,
        f_2.a_2, nb.a_2 {
}
