/*
 * Packages a Koin lookup for AmlClientDependency as a no-argument Kotlin function, so that a lazy
 * delegate resolves the instance only on first access. invoke asks the captured scope for that
 * type, using the stored qualifier and parameter supplier, either of which may be null.
 */
package app.auth.session;

import app.di3.AmlClientDependency;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class AmlClientDependencyFactory extends Lambda implements Function0 {
	final Scope scope;
	final Qualifier qualifier;
	final Function0 parameters;

	@Override
	public final Object invoke() {
		Scope scope = this.scope;
		Qualifier qualifier = this.qualifier;
		Function0 function0 = this.parameters;
		return scope.get(Reflection.getOrCreateKotlinClass(AmlClientDependency.class), qualifier, function0);
	}

	public AmlClientDependencyFactory(Scope scope, Qualifier qualifier, Function0 function0) {
		super(0);
		this.scope = scope;
		this.qualifier = qualifier;
		this.parameters = function0;
	}
}
