package authmanager.provider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Lazy initializer for the TrustedPackages dependency. It resolves the type from the captured scope on
 * first access, using the stored qualifier and parameters.
 */
public final class CertHashDebugProviderLazy extends Lambda implements Function0 {
    final Function0 $parameters;
    final Qualifier $qualifier;
    final Scope $this_get;

    public CertHashDebugProviderLazy(Scope scope, Qualifier qualifier, Function0 function0) {
        super(0);
        this.$this_get = scope;
        this.$qualifier = qualifier;
        this.$parameters = function0;
    }

    /**
     * Runs once per Lazy. CertHashUtils supplies a null qualifier and null parameters, so the
     * unqualified TrustedPackages definition is returned.
     */
    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Scope scope = this.$this_get;
        Qualifier qualifier = this.$qualifier;
        Function0 function0 = this.$parameters;
        return scope.get(Reflection.getOrCreateKotlinClass(TrustedPackages.class), qualifier, function0);
    }
}
