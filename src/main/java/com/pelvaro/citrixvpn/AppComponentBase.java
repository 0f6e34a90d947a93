package com.pelvaro.citrixvpn;

import dagger.hilt.android.internal.managers.b_2;

import ib.a_2;

/**
 * Type returned by AppComponentBuilder.build(), backed by an AppComponentImpl instance.
 */
public abstract class AppComponentBase implements VpnApplicationInjector, a_2.a_3,
        b_2.b_3, nb.a_2 {
}
