/*
 * Abstract application component type that injects VpnApplication, answers the fragment context
 * fix flag and builds retained components; AppComponentImpl supplies all three.
 */
package com.pelvaro.citrixvpn;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager;
import dagger.hilt.internal.GeneratedComponent;

public abstract class AppComponentBase implements VpnApplicationInjector, FragmentGetContextFix.FragmentGetContextFixEntryPoint,
        ActivityRetainedComponentManager.ActivityRetainedComponentBuilderEntryPoint, GeneratedComponent {
}
