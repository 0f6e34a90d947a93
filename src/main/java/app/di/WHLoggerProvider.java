package app.di;

import app.di2.ILogger;
import app.di.contracts.WHLoggerContract;

import cd.a_2;

import dd.c0_2;
import dd.o_2;
import dd.w_2;

import kd.k_2;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

import pc.g_2;
import pc.h_2;

/**
 * Resolves ILogger from the root scope of the isolated Koin when started, else the global one.
 */
public final class WHLoggerProvider implements WHKoinComponent, WHLoggerContract {
    static final k_2[] delegatedProperties = {c0_2.g(new w_2(c0_2.b(WHLoggerProvider.class), "logger", "getLogger()Lcom/pelvaro/workspace/helper/common/ILogger;"))};
    private final g_2 logger;
    private final String providerName;

    public WHLoggerProvider() {
        Scope rootScope = getKoin().getRootScope();
        // No qualifier or parameters, so ILogger must be registered as an unnamed definition.
        this.logger = h_2.a(new LoggerLookup(rootScope, null, null));
        this.providerName = "WHProvider";
    }

    @Override
    public Koin getKoin() {
        return WHKoinComponentUtil.getKoin(this);
    }

    /**
     * When invoked, fetches ILogger from the captured scope.
     */
    public static final class LoggerLookup extends o_2 implements a_2 {
        final Scope scope;
        final Qualifier qualifier;
        final a_2 parameters;

        public LoggerLookup(Scope scope, Qualifier qualifier, a_2 parameters) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        @Override
        public final Object invoke() {
            return scope.get(c0_2.b(ILogger.class), qualifier, parameters);
        }
    }
}
