/*
 * Abstract fragment component type joining both TOTP fragment callbacks with Hilt's fragment
 * component markers.
 */
package com.pelvaro.citrixvpn;

import com.pelvaro.citrixvpn.totp.TotpInfoListener;

import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.internal.GeneratedComponent;

public abstract class FragmentComponentBase implements TotpFragmentListener, TotpInfoListener, FragmentComponent, GeneratedComponent {
}
