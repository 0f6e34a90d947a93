/*
 * Packages a Koin lookup for the KeyValueListener logger as a no-argument function, so that a lazy
 * delegate resolves it only on first use. invoke queries the captured scope with the stored
 * qualifier and parameter supplier, which may be null.
 */
package app.auth.session;

import app.jobs.KeyValueListener;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class LoggerFactory extends Lambda implements Function0 {
	final Scope scope;
	final Qualifier qualifier;
	final Function0 parameters;

	@Override
	public final Object invoke() {
		Scope scope = this.scope;
		Qualifier qualifier = this.qualifier;
		Function0 function0 = this.parameters;
		return scope.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), qualifier, function0);
	}

	public LoggerFactory(Scope scope, Qualifier qualifier, Function0 function0) {
		super(0);
		this.scope = scope;
		this.qualifier = qualifier;
		this.parameters = function0;
	}
}
