/*
 * Opens a logout URL in a custom tab, if the device has a browser package that supports one. The
 * constructor takes the Koin root scope three times and wraps a lookup for each dependency in a
 * Kotlin lazy: the application context, CustomTabsHelper, and a KeyValueListener used as a logger.
 * Nothing is resolved until logout first calls the getters. logout picks a package, logs it, and
 * starts the logout activity for the URL only when that package name is non-empty.
 */
package app.auth.session;

import android.content.Context;

import com.pelvaro.authmanagerlite.customtab.CCTabDSAuthLogoutActivity;

import app.customtab.CustomTabsHelper;
import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;
import app.logout.WebLogout;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;

import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class CustomTabLogout implements KoinPropertyHost, WebLogout {
    /**
     * Property references for the three delegates, indexed 0 to 2 in the same order as the
     * getters; each getter reads its entry, but the value it returns comes only from the Lazy.
     */
    static final KProperty[] delegatedProperties;
    private final String tag;
    private final Lazy applicationContextDelegate;
    private final Lazy customTabsHelperDelegate;
    private final Lazy loggerDelegate;

    static {
        KProperty[] properties = new KProperty[3];
        properties[0] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(CustomTabLogout.class), "applicationContext", "getApplicationContext()Landroid/content/Context;"));
        properties[1] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(CustomTabLogout.class), "customTabsHelper", "getCustomTabsHelper()Lcom/pelvaro/authmanagerlite/customtab/CustomTabsHelper;"));
        properties[2] = Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(CustomTabLogout.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;"));
        delegatedProperties = properties;
    }

    public CustomTabLogout() {
        this.tag = "WebLogoutImpl";
        // getKoin runs here, during construction, so Koin must be resolvable when this object is
        // built; only the scope get call inside each lambda is deferred until first use.
        final Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        this.applicationContextDelegate = LazyKt.lazy(new Function0() {
            @Override
            public final Object invoke() {
                return rootScope.get(Reflection.getOrCreateKotlinClass(Context.class), null, null);
            }
        });
        final Scope rootScope2 = getKoin().getScopeRegistry().getRootScope();
        this.customTabsHelperDelegate = LazyKt.lazy(new Function0() {
            @Override
            public final Object invoke() {
                return rootScope2.get(Reflection.getOrCreateKotlinClass(CustomTabsHelper.class), null, null);
            }
        });
        final Scope rootScope3 = getKoin().getScopeRegistry().getRootScope();
        // The logger slot holds whatever KeyValueListener the root scope provides; its onStarted
        // method is used as a log call taking the tag and a message.
        this.loggerDelegate = LazyKt.lazy(new Function0() {
            @Override
            public final Object invoke() {
                return rootScope3.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), null, null);
            }
        });
    }

    private final Context getApplicationContext() {
        Lazy lazy = this.applicationContextDelegate;
        KProperty property = delegatedProperties[0];
        return (Context) lazy.getValue();
    }

    private final CustomTabsHelper getCustomTabsHelper() {
        Lazy lazy = this.customTabsHelperDelegate;
        KProperty property = delegatedProperties[1];
        return (CustomTabsHelper) lazy.getValue();
    }

    private final KeyValueListener getLogger() {
        Lazy lazy = this.loggerDelegate;
        KProperty property = delegatedProperties[2];
        return (KeyValueListener) lazy.getValue();
    }

    @Override
    public void logout(String uri) {
        Intrinsics.checkParameterIsNotNull(uri, "logoutUrl");
        // The chosen package is logged before the emptiness check, so a null result still shows up
        // in the log as the text null.
        String selectPackage = getCustomTabsHelper().selectPackage(getApplicationContext());
        getLogger().onStarted(tag, "!@ package name for cc tabs " + selectPackage);
        // Without a package that supports custom tabs there is nothing to open
        if (selectPackage == null || selectPackage.length() == 0) {
            return;
        }
        // The intent is built with, and started from, the application context rather than an
        // activity.
        getApplicationContext().startActivity(CCTabDSAuthLogoutActivity.Companion.createIntent(getApplicationContext(), uri));
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }
}
