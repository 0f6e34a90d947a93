/*
 * Watches Custom Tabs navigation events and reports, once, that the tab has settled after its
 * navigations completed. onNavigationEvent updates a pending-navigation counter and the failure
 * flags, then schedules delayed checks on the main thread through RxJava timers. Each check reads
 * the same volatile state and calls the NavigationFinishedCallback only if every condition still
 * holds. The logger is fetched lazily from Koin's root scope on first use.
 */
package app.customtab;

import androidx.browser.customtabs.CustomTabsCallback;

import android.os.Bundle;

import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.util.concurrent.TimeUnit;

import org.koin.core.Koin;
import org.koin.core.scope.Scope;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;

public final class NavigationEventListener extends CustomTabsCallback implements KoinPropertyHost {
    @Override
    public void onNavigationEvent(int navigationEvent, Bundle extras) {
        super.onNavigationEvent(navigationEvent, extras);
        getLogger().onFinished(tag, "!@ onNavigationEvent " + navigationEvent + " ...");
        // NAVIGATION_STARTED counts a navigation as pending and NAVIGATION_FINISHED, NAVIGATION_FAILED and
        // NAVIGATION_ABORTED release one. TAB_HIDDEN sets failure until a later TAB_SHOWN clears it.
        switch (navigationEvent) {
            case TAB_SHOWN:
                failed = false;
                // The first TAB_SHOWN schedules nothing. Later ones recheck after 4 seconds.
                if (!firstNavigation) {
                    // After a TAB_HIDDEN, any check that ran while failed was set did nothing, so
                    // this recheck is what can still fire the callback once the tab is visible
                    // again.
                    delayNavigationFinished(4L);
                }
                firstNavigation = false;
                break;
            case NAVIGATION_STARTED:
                navigationStarted = true;
                pendingCount++;
                break;
            case NAVIGATION_FINISHED:
            case NAVIGATION_FAILED:
            case NAVIGATION_ABORTED:
                pendingCount--;
                // Example: TAB_SHOWN, NAVIGATION_STARTED (pending 1), NAVIGATION_FINISHED (pending
                // 0), then 5 seconds with no TAB_HIDDEN fires the callback; a TAB_HIDDEN inside
                // those 5 seconds makes that check do nothing.
                delayNavigationFinished(FINISHED_DELAY_SEC);
                break;
            case TAB_HIDDEN:
                failed = true;
                break;
        }
    }

    /**
     * When the delay completes, the callback fires only if nothing is pending, a navigation has
     * started, no failure is set and it has not fired yet. For example, NAVIGATION_STARTED twice and
     * then NAVIGATION_FINISHED leave one pending, so that check does nothing.
     */
    private void delayNavigationFinished(long delaySec) {
        getLogger().onStarted(tag, "!@ delayNavigationFinished starts...");
        // Each call starts its own timer, so several checks can be outstanding at once, and each
        // one evaluates the shared state only when it completes on the main thread.
        Completable.timer(delaySec, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        if ((pendingCount == 0) && navigationStarted && !finishDelayed && !failed) {
                            // Set before the callback runs, and nothing in this class clears it,
                            // so the callback runs at most once per listener.
                            finishDelayed = true;
                            getLogger().onStarted(tag, "!@ delayNavigationFinished onComplete ..");
                            getCallback().onNavigationFinished();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        getLogger().onFailed(tag, "!@ delayNavigationFinished error " + e + " ..");
                    }
                });
    }


    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    private KeyValueListener getLogger() {
        return (KeyValueListener) loggerLazy.getValue();
    }

    /**
     * Delay after a navigation ends; the TAB_SHOWN recheck uses 4 seconds instead.
     */
    private static final long FINISHED_DELAY_SEC = 5;
    private final NavigationFinishedCallback callback;
    /**
     * Kotlin reflection handle describing a property named logger together with its getter
     * signature.
     */
    static final KProperty[] loggerProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(NavigationEventListener.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;"))};
    private final Lazy loggerLazy;

    public final NavigationFinishedCallback getCallback() {
        return this.callback;
    }

    /**
     * Volatile so each write is visible to the timer callbacks, which run on the main thread.
     */
    private volatile int pendingCount = 0;
    private volatile boolean navigationStarted;
    private volatile boolean failed;
    private volatile boolean firstNavigation;
    private volatile boolean finishDelayed;
    private final String tag = "NavigationCallback";

    public NavigationEventListener(NavigationFinishedCallback navigationFinishedCallback) {
        super();
        this.callback = navigationFinishedCallback;
        this.navigationStarted = false;
        // Keeps the first TAB_SHOWN from scheduling a check.
        this.firstNavigation = true;
        Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        // Only the scope is captured here; the KeyValueListener lookup runs on the first getLogger
        // call, which happens on the first navigation event.
        this.loggerLazy = LazyKt.lazy(() -> rootScope.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), null, null));
    }
}
