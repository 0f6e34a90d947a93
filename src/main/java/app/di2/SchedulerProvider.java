package app.di2;

import dd.c0_2;
import dd.w_2;

import kd.k_2;

import cd.a_2;

import app.di.WHKoinComponent;

import org.koin.core.Koin;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;

import pc.g_2;
import pc.h_2;

import qb.p_2;

/**
 * Both schedulers share type p_2, so only the qualifier names tell the two bindings apart.
 */
public abstract class SchedulerProvider implements WHKoinComponent {
    static final k_2[] delegatedProperties = new k_2[]{c0_2.g(new w_2(c0_2.b(SchedulerProvider.class), "subscribeScheduler", "getSubscribeScheduler()Lio/reactivex/Scheduler;")), c0_2.g(new w_2(c0_2.b(SchedulerProvider.class), "observeScheduler", "getObserveScheduler()Lio/reactivex/Scheduler;"))};
    private final g_2 subscribeScheduler$delegate;
    private final g_2 observeScheduler$delegate;

    /**
     * getKoin() is called while constructing, so it must already be usable here.
     */
    public SchedulerProvider() {
        // The subscribe scheduler resolves the binding named "defaultIOScheduler".
        StringQualifier qualifier = QualifierKt.named("defaultIOScheduler");
        Scope rootScope = this.getKoin().getRootScope();
        g_2 lazyDelegate = h_2.a(new a_2() {
            @Override
            public final Object invoke() {
                return rootScope.get(c0_2.b(p_2.class), qualifier, (a_2) null);
            }
        });
        this.subscribeScheduler$delegate = lazyDelegate;

        // The observe scheduler resolves "defaultAndroidMainThread"; swapping the names swaps
        // which binding each property gets.
        StringQualifier mainThreadQualifier = QualifierKt.named("defaultAndroidMainThread");
        Scope mainThreadScope = this.getKoin().getRootScope();
        lazyDelegate = h_2.a(new a_2() {
            @Override
            public final Object invoke() {
                return mainThreadScope.get(c0_2.b(p_2.class), mainThreadQualifier, (a_2) null);
            }
        });
        this.observeScheduler$delegate = lazyDelegate;
    }

    @Override
    public Koin getKoin() {
        return WHKoinComponent.WHKoinComponentUtil.getKoin(this);
    }
}
