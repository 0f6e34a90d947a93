/*
 * Queues a background job that sends the active token data to trusted apps for a given URL.
 * Context, logger, job dispatcher and the AccountValuesMapper are each resolved lazily from the
 * Koin root scope. scheduleTokenUpdate packs two string arrays from the mapper into job extras,
 * targets the update service, and hands the built JobInfo to the dispatcher. The dispatcher's
 * result is only logged.
 */
package authmanager.provider;

import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import app.di3.KoinPropertyHost;
import app.jobs.JobDispatcher;
import app.jobs.KeyValueListener;

import com.pelvaro.authmanagerlite.sso.UpdateActiveStoreToTrustedAppsService;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.scope.Scope;

public final class SaveTokenToTrustedAppsScheduler implements KoinPropertyHost {
    static final KProperty[] propertyDelegates = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SaveTokenToTrustedAppsScheduler.class), "context", "getContext()Landroid/content/Context;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SaveTokenToTrustedAppsScheduler.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SaveTokenToTrustedAppsScheduler.class), "jobScheduler", "getJobScheduler()Lcom/pelvaro/authmanagerlite/common/contracts/IJobScheduler;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SaveTokenToTrustedAppsScheduler.class), "postTokenUtils", "getPostTokenUtils()Lcom/pelvaro/authmanagerlite/sso/PostTokenUtils;"))};
    /**
     * Private and never reassigned, so every job is built with an override deadline of zero, which
     * lets JobScheduler run it without waiting for other constraints.
     */
    private long overrideDeadline = 0;
    /**
     * Tag used for the scheduling log line.
     */
    private final String saveTokenLogTag = "SaveTokenToTrustedAppsHelper";
    private final Lazy context$delegate;
    private final Lazy jobScheduler$delegate;
    private final Lazy logger$delegate;
    private final Lazy postTokenUtils$delegate;

    @Override // app.di3.KoinPropertyHost
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    /**
     * Calls getKoin during construction, so Koin must be resolvable when an instance is made; the
     * four dependencies are looked up only on first use.
     */
    public SaveTokenToTrustedAppsScheduler() {
        Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        this.context$delegate = LazyKt.lazy(new SaveTokenContextLazy(rootScope, null, null));
        Scope rootScope2 = getKoin().getScopeRegistry().getRootScope();
        this.logger$delegate = LazyKt.lazy(new SaveTokenLoggerLazy(rootScope2, null, null));
        Scope rootScope3 = getKoin().getScopeRegistry().getRootScope();
        this.jobScheduler$delegate = LazyKt.lazy(new SaveTokenJobSchedulerLazy(rootScope3, null, null));
        Scope rootScope4 = getKoin().getScopeRegistry().getRootScope();
        this.postTokenUtils$delegate = LazyKt.lazy(new SaveTokenPostTokenUtilsLazy(rootScope4, null, null));
    }

    private final Context getContext() {
        Lazy lazy = this.context$delegate;
        KProperty kProperty = propertyDelegates[0];
        return (Context) lazy.getValue();
    }

    private final KeyValueListener getLogger() {
        Lazy lazy = this.logger$delegate;
        KProperty kProperty = propertyDelegates[1];
        return (KeyValueListener) lazy.getValue();
    }

    private final JobDispatcher getJobScheduler() {
        Lazy lazy = this.jobScheduler$delegate;
        KProperty kProperty = propertyDelegates[2];
        return (JobDispatcher) lazy.getValue();
    }

    private final AccountValuesMapper getPostTokenUtils() {
        Lazy lazy = this.postTokenUtils$delegate;
        KProperty kProperty = propertyDelegates[3];
        return (AccountValuesMapper) lazy.getValue();
    }

    /**
     * The url must be non-null, or the intrinsic check throws. The service reads the active values
     * under token_key and the URL-derived selection values under selection_args_key.
     */
    public final void scheduleTokenUpdate(String str) {
        Intrinsics.checkParameterIsNotNull(str, "url");
        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putStringArray("token_key", getPostTokenUtils().getActiveArgs());
        persistableBundle.putStringArray("selection_args_key", getPostTokenUtils().toUrlArgs(str));
        // The component must name a service the app declares, or building or scheduling the job
        // fails.
        ComponentName componentName = new ComponentName(getContext(), UpdateActiveStoreToTrustedAppsService.class);
        // job id 4, 30 s linear backoff
        JobInfo.Builder overrideDeadline = new JobInfo.Builder(4, componentName).setBackoffCriteria(30000L, 0).setExtras(persistableBundle).setOverrideDeadline(this.overrideDeadline);
        JobDispatcher jobScheduler = getJobScheduler();
        JobInfo build = overrideDeadline.build();
        Intrinsics.checkExpressionValueIsNotNull(build, "builder.build()");
        // The int result goes only into the log; the method returns nothing, so callers cannot
        // tell whether scheduling succeeded.
        int scheduleResult = jobScheduler.schedule(build);
        getLogger().onStarted(this.saveTokenLogTag, "!@ scheduled token service ? " + scheduleResult);
    }
}
