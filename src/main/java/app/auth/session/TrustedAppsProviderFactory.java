/*
 * Resolves a CertHashUtils from a Koin scope when invoked, with the qualifier and parameter
 * supplier stored by the constructor. PrimaryIpcDataSource uses it, with the root scope and no
 * qualifier, behind its trustedAppsProvider lazy delegate.
 */
package app.auth.session;

import authmanager.provider.CertHashUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class TrustedAppsProviderFactory extends Lambda<CertHashUtils> implements Function0<CertHashUtils> {
    // $FF: synthetic field
    final Scope $this_inject;
    // $FF: synthetic field
    final Qualifier $qualifier;
    // $FF: synthetic field
    final Function0 $parameters;

    public TrustedAppsProviderFactory(Scope $this_inject, Qualifier $qualifier, Function0 $parameters) {
        // Arity 0 matches the no-argument Function0.invoke.
        super(0);
        this.$this_inject = $this_inject;
        this.$qualifier = $qualifier;
        this.$parameters = $parameters;
    }

    @Override
    public final CertHashUtils invoke() {
        return (CertHashUtils) this.$this_inject.get(Reflection.getOrCreateKotlinClass(CertHashUtils.class), this.$qualifier, this.$parameters);
    }
}
