/*
 * Packages a Koin lookup for DestroyTokensUtils as a no-argument function, so a lazy delegate can
 * resolve it on first use. invoke asks the captured scope for that type with the stored qualifier
 * and parameter supplier, which may be null.
 */
package app.auth.session;

import database.DestroyTokensUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class DestroyTokensUtilsFactory extends Lambda implements Function0 {
	final Scope scope;
	final Qualifier qualifier;
	final Function0 parameters;

	@Override
	public final Object invoke() {
		Scope scope = this.scope;
		Qualifier qualifier = this.qualifier;
		Function0 function0 = this.parameters;
		return scope.get(Reflection.getOrCreateKotlinClass(DestroyTokensUtils.class), qualifier, function0);
	}

	public DestroyTokensUtilsFactory(Scope scope, Qualifier qualifier, Function0 function0) {
		super(0);
		this.scope = scope;
		this.qualifier = qualifier;
		this.parameters = function0;
	}
}
