package com.pelvaro.citrixvpn.customtabs;

import android.os.Bundle;


import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt activity base of CustomChromeTabLauncherActivity. It builds the activity component lazily and
 * injects once, in onCreate before the activity's own work.
 */
public abstract class BaseCustomChromeTabLauncherActivity extends CustomTabsLauncherBaseActivity implements GeneratedComponentManagerHolder {
	private volatile ActivityComponentManager componentManager;
	private final Object lock = new Object();
	private boolean injected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		inject();
		super.onCreate(savedInstanceState);
	}

	public final ActivityComponentManager componentManager() {
		// Double-checked locking. The field is volatile so other threads see a fully built
		// manager.
		if (componentManager == null) {
			synchronized (lock) {
				if (componentManager == null) {
					componentManager = createComponentManager();
				}
			}
		}

		return componentManager;
	}

	protected ActivityComponentManager createComponentManager() {
		return new ActivityComponentManager(this);
	}

	protected void inject() {
		// The flag makes a second call skip injection.
		if (!injected) {
			injected = true;

			((CustomChromeTabLauncherActivityInjector) generatedComponent()).inject(UnsafeCasts.<CustomChromeTabLauncherActivity>unsafeCast(this));
		}
	}

	@Override
	public final Object generatedComponent() {
		return componentManager().generatedComponent();
	}
}
