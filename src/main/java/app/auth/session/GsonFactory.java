/*
 * Packages a Koin lookup for the shared Gson instance as a no-argument function for a lazy
 * delegate. Resolution is deferred to invoke, which queries the captured scope with the stored
 * qualifier and parameter supplier, either of which may be null.
 */
package app.auth.session;

import com.google.gson.Gson;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class GsonFactory extends Lambda implements Function0 {
	final Scope scope;
	final Qualifier qualifier;
	final Function0 parameters;

	@Override
	public final Object invoke() {
		Scope scope = this.scope;
		Qualifier qualifier = this.qualifier;
		Function0 function0 = this.parameters;
		return scope.get(Reflection.getOrCreateKotlinClass(Gson.class), qualifier, function0);
	}

	public GsonFactory(Scope scope, Qualifier qualifier, Function0 function0) {
		super(0);
		this.scope = scope;
		this.qualifier = qualifier;
		this.parameters = function0;
	}
}
