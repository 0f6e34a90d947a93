/*
 * Gives a fragment a Hilt component and a wrapped context, and injects it once when it is
 * attached. Both onAttach overloads create the context wrapper and then call inject. getContext
 * and the layout inflater hand out contexts wrapped around this fragment. The component manager is
 * built lazily on first use, which inject reaches through generatedComponent.
 */
package com.pelvaro.citrixvpn.totp;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

abstract class BaseHiltFragment extends Fragment implements GeneratedComponentManagerHolder {
	private boolean hasContext;
	private ContextWrapper contextWrapper;
	private volatile dagger.hilt.android.internal.managers.FragmentComponentManager componentManager;
	private final Object lock = new Object();
	private boolean injected = false;

	private void ensureContext() {
		if (contextWrapper == null) {
			contextWrapper = dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(super.getContext(), this);

			// When the flag reports the fix disabled, getContext keeps returning the cached
			// wrapper even after the base fragment has lost its context.
			hasContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
		}
	}

	@Override
	public Context getContext() {
		if (super.getContext() == null && !hasContext) {
			return null;
		}

		ensureContext();

		return contextWrapper;
	}

	@Override
	public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
		LayoutInflater result = super.onGetLayoutInflater(savedInstanceState);

		// Cloning the inflater into a fragment-scoped wrapper makes views inflated for this
		// fragment see that wrapper as their context.
		return result.cloneInContext(dagger.hilt.android.internal.managers.FragmentComponentManager.createContextWrapper(result, this));
	}

	public final dagger.hilt.android.internal.managers.FragmentComponentManager componentManager() {
		// Double-checked locking: the volatile field lets later calls skip the lock, and the
		// second check inside it keeps two threads from building two managers.
		if (componentManager == null) {
			synchronized (lock) {
				if (componentManager == null) {
					componentManager = createComponentManager();
				}
			}
		}

		return componentManager;
	}

	protected dagger.hilt.android.internal.managers.FragmentComponentManager createComponentManager() {
		return new dagger.hilt.android.internal.managers.FragmentComponentManager(this);
	}

	protected void inject() {
		// The flag makes injection happen once per instance, although both onAttach overloads call
		// this.
		if (!injected) {
			injected = true;

			((TotpInfoListener) generatedComponent()).onInfoReady(UnsafeCasts.<TotpInfoFragment>unsafeCast(this));
		}
	}

	@Override
	public final Object generatedComponent() {
		return componentManager().generatedComponent();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails if the fragment is attached again to a different activity than the one its
		// existing wrapper holds.
		Preconditions.checkState(
			(contextWrapper == null) || (dagger.hilt.android.internal.managers.FragmentComponentManager.findActivity(contextWrapper) == activity),
			"onAttach called multiple times with different Context! Hilt Fragments"
				+ " should not be retained."
		);

		ensureContext();

		inject();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		ensureContext();

		inject();
	}
}
