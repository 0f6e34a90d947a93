/*
 * Chooses which installed browser package should host a custom tab, or none. selectPackage first
 * asks the named AML client dependency and stops with null when it reports enabled. Otherwise it
 * asks the package manager for apps that view a generic web URL and keeps those that also expose
 * the custom tabs service. It passes them, with the default handler, to choosePackage, and
 * hasSpecializedHandler decides whether that default may be preferred. The logger and the
 * dependency are lazy lookups in the Koin root scope.
 */
package app.customtab;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import app.di3.AmlClientDependency;
import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.util.ArrayList;
import java.util.List;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.scope.Scope;

/**
 * Custom tab helper which asks the AML client dependency whether custom tabs are
 * turned off and otherwise picks the browser package to use for the custom tab
 */
public final class CustomTabsHelper implements KoinPropertyHost {
    private final String tag = "CustomTabsHelper";
    private final String chromePackage = "com.android.chrome";
    private final String chromeBetaPackage = "com.chrome.beta";
    private final String arcIntentHelperPackage = "org.chromium.arc.intent_helper";

    /**
     * Last result of selectPackage, overwritten by each call that gets past the enabled check,
     * including with null.
     */
    private String selectedPackage;

    static final KProperty[] $$delegatedProperties = new KProperty[]{
            Reflection.property1(new PropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(CustomTabsHelper.class), "logger",
                    "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")),
            Reflection.property1(new PropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(CustomTabsHelper.class), "amlClientDependency",
                    "getAmlClientDependency()Lcom/pelvaro/authmanagerlite/AMLClientDependencyWrapper;")) };

    private final Lazy loggerLazy;
    private final KeyValueListener getLogger() {
        return (KeyValueListener) loggerLazy.getValue();
    }

    private final AmlClientDependency getAmlClientDependency() {
        return (AmlClientDependency) amlClientDependencyLazy.getValue();
    }

    private final Lazy amlClientDependencyLazy;

    // Constructor
    public CustomTabsHelper() {
        // Only the root scope is taken now; the logger and the dependency are fetched on their
        // first getter call.
        this.loggerLazy = LazyKt.lazy(
                new LoggerLookup(
                        CustomTabsHelper.this.getKoin().getScopeRegistry().getRootScope(),
                        null,
                        null));
        this.amlClientDependencyLazy = LazyKt.lazy(
                new AmlClientDependencyLookup(
                        CustomTabsHelper.this.getKoin().getScopeRegistry().getRootScope(),
                        QualifierKt.named("amlClientDependencyWrapper"),
                        null));
    }

    public final String selectPackage(
            Context context) {
        // When isEnabled is true the method returns null without touching selectedPackage or the
        // package manager.
        boolean enabled = getAmlClientDependency().isEnabled();
        if (enabled) {
            return null;
        }

        final PackageManager packageManager = context.getPackageManager();
        // A plain http VIEW intent serves as a probe for installed web browsers; the URL itself is
        // never opened.
        Intent intent = new android.content.Intent("android.intent.action.VIEW",
                android.net.Uri.parse("http://www.example.com"));
        String defaultChromePackage;
        // The default handler's package is only a candidate; it is preferred later only when it
        // also appears in the service list.
        ResolveInfo defaultViewHandlerInfo = packageManager.resolveActivity(intent, 0);
        if (defaultViewHandlerInfo != null) {
            ActivityInfo aInfo = defaultViewHandlerInfo.activityInfo;
            defaultChromePackage = aInfo.packageName;
        } else {
            defaultChromePackage = null;
        }

        List<ResolveInfo> resolvedActivityList = packageManager
                .queryIntentActivities(intent, 0);
        final Iterable<ResolveInfo> iterable = (Iterable<ResolveInfo>) resolvedActivityList;
        // Packages whose browser offers a custom tabs service
        ArrayList customTabPackages = new ArrayList();

        // An app counts only if it has a service for the custom tabs action; entries are not
        // de-duplicated, so two matching activities of one package add it twice.
        for (ResolveInfo info : iterable) {
            Intent serviceIntent = new android.content.Intent();
            serviceIntent.setAction("android.support.customtabs.action" +
                    ".CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                customTabPackages.add(info.activityInfo.packageName);
            }
        }
        boolean choose;

        // The default is preferred only when it is non-empty, no handler registers for specific
        // hosts and paths, and it offers the service; for example, a default of package A, with A
        // in the list and only generic handlers, gives true.
        if (!TextUtils.isEmpty(defaultChromePackage) && !hasSpecializedHandler(context,
                intent) && CollectionsKt.contains(customTabPackages, defaultChromePackage)) {
            choose = true;
        } else {
            choose = false;
        }
        this.selectedPackage = choosePackage(customTabPackages, defaultChromePackage, choose);

        getLogger().onStarted(tag, "!@ package no to be used for cc tab "
                + this.selectedPackage);

        return this.selectedPackage;
    }

    /**
     * Mutates packageList. After the ARC helper is excluded, the choice goes in this order: the
     * only entry, then the default when allowed, then the stable constant, then the beta one, else
     * null.
     */
    public final String choosePackage(ArrayList packageList, String defaultChromePackage, boolean chooseDefaultPackage) {


        // The ARC intent helper is never used as default; clearing chooseDefaultPackage as well
        // keeps the now null default from being returned through that branch.
        if (defaultChromePackage != null && defaultChromePackage.equals(this.arcIntentHelperPackage)
        ) {
            getLogger().onStarted(tag, "!@ removing " + this.arcIntentHelperPackage
                    + " from defaultViewHandler");
            defaultChromePackage = null;
            chooseDefaultPackage = false;
        }

        if (packageList.contains(this.arcIntentHelperPackage)) {
            getLogger().onStarted(tag, "!@ removing " + this.arcIntentHelperPackage + " from custom tab " +
                    "supporting packages");
            packageList.remove(this.arcIntentHelperPackage);
        }

        if (!packageList.isEmpty()) {

            int packageListSize = packageList.size();
            // A single candidate wins even when it is not the default; for example, [B] with
            // default A returns B.
            if (packageListSize == 1) {
                return (String) packageList.get(0);
            }
            // Worked case: list [stable, beta, C], default C and flag true returns C; with the
            // flag false the stable package is returned instead.
            if (chooseDefaultPackage) {
                return defaultChromePackage;
            }
            if (packageList.contains(this.chromePackage)) {
                return this.chromePackage;
            }
            if (packageList.contains(this.chromeBetaPackage)) {
                return this.chromeBetaPackage;
            }
        }
        // Reached for an empty list, or for two or more candidates that include neither browser
        // constant while the default is not allowed.
        return null;
    }

    /**
     * Returns true when any app handling the intent registers a filter with both a data authority
     * and a data path, so that it claims specific links rather than the web at large.
     */
    public final boolean hasSpecializedHandler(
            Context context, Intent intent) {
        try {
            PackageManager pm = context.getPackageManager();
            // 64 = PackageManager.GET_RESOLVED_FILTER
            List<ResolveInfo> handlers = pm.queryIntentActivities(intent,
                    64);

            if (handlers == null || handlers.size() == 0) {
                return false;
            }

            for (ResolveInfo resolveInfo : handlers) {
                IntentFilter filter = resolveInfo.filter;
                if (filter != null && filter.countDataAuthorities() != 0 && filter.countDataPaths() != 0
                        && resolveInfo.activityInfo != null) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from the package manager is logged and treated as no
            // specialized handler, so the default may still be chosen.
            getLogger().onFailed(tag, "Runtime exception while getting specialized " +
                    "handlers" );
        }

        return false;
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    // Class Lookups
    public static final class LoggerLookup extends Lambda implements
            Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public LoggerLookup(
                Scope scope, Qualifier qualifier, Function0 parameters) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        @Override
        public final Object invoke() {
            Scope scope = this.scope;
            Qualifier qualifier = this.qualifier;
            Function0 parameters = this.parameters;
            return scope.get(
                    Reflection.getOrCreateKotlinClass(KeyValueListener.class), qualifier, parameters);
        }
    }

    public static final class AmlClientDependencyLookup extends Lambda implements
            Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public AmlClientDependencyLookup(
                Scope scope, Qualifier qualifier, Function0 parameters) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        @Override
        public final Object invoke() {
            Scope scope = this.scope;
            Qualifier qualifier = this.qualifier;
            Function0 parameters = this.parameters;
            // Resolves the definition registered under the name given at construction.
            return scope.get(Reflection.getOrCreateKotlinClass(AmlClientDependency.class),
                    qualifier, parameters);
        }
    }
}
