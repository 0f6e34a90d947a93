/*
 * Tracks page loads in an Android WebView and reports once, after loading has been quiet for two
 * seconds, through NavigationFinishedCallback. Link navigations and page starts raise a pending
 * counter, while page finishes lower it and schedule a main-thread timer check. finishDelayed
 * records that the callback has fired, so later finishes schedule nothing. The logger comes lazily
 * from Koin's root scope.
 */
package app.customtab;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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

public final class WebViewNavigationClient extends WebViewClient implements KoinPropertyHost {
    public final NavigationFinishedCallback getCallback() {
        return this.callback;
    }

    /**
     * Setting this back to false lets a later onPageFinished schedule checks and fire the callback
     * again.
     */
    public final void setFinishDelayed(boolean finishDelayed) {
        this.finishDelayed = finishDelayed;
    }

    public final boolean getFinishDelayed() {
        return finishDelayed;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Example: a link is tapped (pending 1), the page starts (stays 1) and the page finishes
        // (0), which schedules a check. If another link is tapped within two seconds, pending is 1
        // when that check runs, so it does nothing, and the next finish schedules a fresh check.
        pendingCount--;
        if (!finishDelayed) {
            delayNavigationFinished();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Raises the count to at least 1 for loads that did not pass through
        // shouldOverrideUrlLoading, such as the initial loadUrl, without counting twice those that
        // did.
        pendingCount = Math.max(pendingCount, 1);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Counted before loading; returning true tells the WebView that this method has handled
        // the URL, so the page is loaded here through loadUrl.
        pendingCount++;
        view.loadUrl(url);
        return true;
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    private final KeyValueListener getLogger() {
        return (KeyValueListener) this.loggerLazy.getValue();
    }

    private final void delayNavigationFinished() {
        Log.i(tag, "!@ delayNavigationFinished starts...");
        Completable.timer(2, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(new DisposableCompletableObserver() {
            public void onComplete() {
                // Rechecks the flag because several timers can be outstanding; only the first one
                // to find nothing pending fires.
                if (pendingCount == 0 && !getFinishDelayed()) {
                    getLogger().onStarted(tag, "!@ finished delayNavigationFinished...");
                    getCallback().onNavigationFinished();
                    setFinishDelayed(true);
                }
            }

            public void onError(Throwable e) {
                getLogger().onFailed(tag, "!@ error delayNavigationFinished " + e);
            }
        });
    }

    private volatile int pendingCount;
    private final String tag;
    private final NavigationFinishedCallback callback;
    static final KProperty[] loggerProperties = {Reflection.property1(new PropertyReference1Impl(
            Reflection.getOrCreateKotlinClass(WebViewNavigationClient.class),
            "logger",
            "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;"
    ))};
    private final Lazy loggerLazy;
    private volatile boolean finishDelayed;

    public WebViewNavigationClient(NavigationFinishedCallback navigationFinishedCallback) {
        super();
        this.callback = navigationFinishedCallback;
        Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        this.loggerLazy = LazyKt.lazy(() -> rootScope.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), null, null));
        this.tag = "WebviewNavigation";
    }
}
