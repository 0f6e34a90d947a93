package com.pelvaro.citrixvpn;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt application base. It builds the application component on first use and injects the
 * application in onCreate, before super.onCreate(), so everything VpnApplication does after
 * super.onCreate() finds the injected graph (and AppHolder) in place.
 */
public abstract class BaseApplication extends Application implements GeneratedComponentManagerHolder {
	private boolean injected = false;

	private final ApplicationComponentManager componentManager = new ApplicationComponentManager(
			() -> AppComponent.builder().appModule(new ApplicationContextModule(BaseApplication.this)).build());

	@Override
	public final ApplicationComponentManager componentManager() {
		return componentManager;
	}

	@Override
	public final Object generatedComponent() {
		return componentManager().generatedComponent();
	}

	@Override
	public void onCreate() {
		inject();
		super.onCreate();
	}

	protected void inject() {
		// The flag makes a second call skip injection.
		if (!injected) {
			injected = true;

			((VpnApplicationInjector) generatedComponent()).inject(UnsafeCasts.<VpnApplication>unsafeCast(this));
		}
	}
}
