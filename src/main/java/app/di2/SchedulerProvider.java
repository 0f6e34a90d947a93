/*
 * Provides an abstract Koin component base that lazily resolves two RxJava Scheduler instances
 * from the Koin root scope. One scheduler is used for subscribing and one for observing. The
 * constructor captures the root scope and wraps each lookup in a Lazy, so neither scheduler is
 * fetched until it is first accessed. Subclasses inherit both delegates along with the getKoin
 * lookup that the constructor relies on.
 */
package app.di2;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.PropertyReference1Impl;

import kotlin.reflect.KProperty;

import kotlin.jvm.functions.Function0;

import app.di.WHKoinComponent;

import org.koin.core.Koin;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;

import io.reactivex.Scheduler;

/**
 * Both schedulers share type Scheduler, so only the qualifier names tell the two bindings apart.
 */
public abstract class SchedulerProvider implements WHKoinComponent {
    /**
     * Property references for subscribeScheduler and observeScheduler, kept in the same order as
     * the two Lazy fields.
     */
    static final KProperty[] delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SchedulerProvider.class), "subscribeScheduler", "getSubscribeScheduler()Lio/reactivex/Scheduler;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SchedulerProvider.class), "observeScheduler", "getObserveScheduler()Lio/reactivex/Scheduler;"))};
    private final Lazy subscribeScheduler$delegate;
    private final Lazy observeScheduler$delegate;

    public SchedulerProvider() {
        // The subscribe scheduler is bound under this name. Renaming either side of the binding
        // makes resolution fail on first access, not at construction.
        StringQualifier qualifier = QualifierKt.named("defaultIOScheduler");
        Scope rootScope = this.getKoin().getScopeRegistry().getRootScope();
        // Deferred lookup, cached after the first call.
        Lazy lazyDelegate = LazyKt.lazy(new Function0() {
            @Override
            public final Object invoke() {
                return rootScope.get(Reflection.getOrCreateKotlinClass(Scheduler.class), qualifier, (Function0) null);
            }
        });
        this.subscribeScheduler$delegate = lazyDelegate;

        // The observe scheduler uses a separate name so it does not collide with the subscribe
        // binding of the same type.
        StringQualifier mainThreadQualifier = QualifierKt.named("defaultAndroidMainThread");
        Scope mainThreadScope = this.getKoin().getScopeRegistry().getRootScope();
        lazyDelegate = LazyKt.lazy(new Function0() {
            @Override
            public final Object invoke() {
                return mainThreadScope.get(Reflection.getOrCreateKotlinClass(Scheduler.class), mainThreadQualifier, (Function0) null);
            }
        });
        this.observeScheduler$delegate = lazyDelegate;
    }

    @Override
    public Koin getKoin() {
        // Runs from the constructor, so it must not depend on any subclass field that is still
        // unset.
        return WHKoinComponent.WHKoinComponentUtil.getKoin(this);
    }
}
