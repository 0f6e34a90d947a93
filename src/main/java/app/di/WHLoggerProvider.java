/*
 * Prepares an ILogger lookup in the root scope of the Koin chosen by WHKoinComponentUtil, with no
 * qualifier and no parameters. Unlike WHClientDependencyProvider, the constructor does not force
 * the Lazy, so the logger is resolved only when its value is first read. The Koin itself must
 * already be reachable at construction.
 */
package app.di;

import app.di2.ILogger;
import app.di.contracts.WHLoggerContract;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;

import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class WHLoggerProvider implements WHKoinComponent, WHLoggerContract {
    static final KProperty[] delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(WHLoggerProvider.class), "logger", "getLogger()Lcom/pelvaro/workspace/helper/common/ILogger;"))};
    private final Lazy logger;
    private final String providerName;

    public WHLoggerProvider() {
        // The scope is captured now, so the Koin it belongs to is fixed at construction, even if
        // WHKoinHolder starts later.
        Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        this.logger = LazyKt.lazy(new LoggerLookup(rootScope, null, null));
        this.providerName = "WHProvider";
    }

    @Override
    public Koin getKoin() {
        return WHKoinComponentUtil.getKoin(this);
    }

    public static final class LoggerLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public LoggerLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        @Override
        public final Object invoke() {
            return scope.get(Reflection.getOrCreateKotlinClass(ILogger.class), qualifier, parameters);
        }
    }
}
