/*
 * Base for parsing steps that turn raw input into an object and then check it. execute runs the
 * subclass's parse and passes the result to its validate, and returns that result only if validate
 * does not throw. Subclasses get a Gson instance through getGson2. Both the Gson instance and the
 * logger come lazily from the Koin root scope, which is looked up in the constructor, so Koin must
 * be running before a step is built.
 */
package auth.challenge;

import com.google.gson.Gson;

import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;

import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty1;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public abstract class ParseStep implements KoinPropertyHost {

    private final Lazy logger;
    private final Lazy gson;
    /**
     * On the first call this resolves Gson from the root scope captured at construction; later
     * calls return the same instance.
     */
    protected final Gson getGson2() {
        Lazy gsonLazy = this.gson;
        KProperty1 property = delegatedProperties[1];
        return (Gson)gsonLazy.getValue();
    }

    /**
     * Parsing always comes before validation. A validation failure propagates as
     * AuthChallengeException, and the parsed value is then discarded.
     */
    public final Object execute() throws AuthChallengeException {
        Object result = this.parse();
        this.validate(result);
        return result;
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    static final KProperty1[] delegatedProperties = new KProperty1[]{
            Reflection.property1(
                    new PropertyReference1Impl(
                            Reflection.getOrCreateKotlinClass(ParseStep.class),
                            "logger",
                            "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")
            ),
            Reflection.property1(
                    new PropertyReference1Impl(
                            Reflection.getOrCreateKotlinClass(ParseStep.class),
                            "gson",
                            "getGson()Lcom/google/gson/Gson;")
            )
    };

    /**
     * Produces the object that execute passes to validate.
     */
    public abstract Object parse();

    /**
     * Receives exactly what parse returned; throwing here stops execute from returning it.
     */
    public abstract void validate(Object input) throws AuthChallengeException;

    public ParseStep() {
        final Scope rootScope = this.getKoin().getScopeRegistry().getRootScope();
        this.logger = LazyKt.lazy((Function0)(new Function0<KeyValueListener>() {
            public final KeyValueListener invoke() {
                return (KeyValueListener)rootScope.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), (Qualifier)null, (Function0)null);
            }
        }));
        // This is the same root scope lookup as above, repeated for the Gson dependency.
        final Scope gsonRootScope = this.getKoin().getScopeRegistry().getRootScope();
        this.gson = LazyKt.lazy((Function0)(new Function0<Gson>() {
            public final Gson invoke() {
                return (Gson)gsonRootScope.get(Reflection.getOrCreateKotlinClass(Gson.class), (Qualifier)null, (Function0)null);
            }
        }));
    }
}
