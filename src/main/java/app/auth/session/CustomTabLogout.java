package app.auth.session;

import android.content.Context;

import com.pelvaro.authmanagerlite.customtab.CCTabDSAuthLogoutActivity;

import app.customtab.CustomTabsHelper;
import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;
import app.logout.WebLogout;

import cd.a_2;

import dd.c0_2;
import dd.m_2;
import dd.w_2;

import kd.k_2;

import org.koin.core.Koin;
import org.koin.core.scope.Scope;

import pc.g_2;
import pc.h_2;

/**
 * Opens a logout URL in a custom tab, taking the context, helper and logger from the Koin root
 * scope.
 */
public final class CustomTabLogout implements KoinPropertyHost, WebLogout {
    static final k_2[] delegatedProperties;
    private final String tag;
    private final g_2 applicationContextDelegate;
    private final g_2 customTabsHelperDelegate;
    private final g_2 loggerDelegate;

    static {
        k_2[] properties = new k_2[3];
        properties[0] = c0_2.g(new w_2(c0_2.b(CustomTabLogout.class), "applicationContext", "getApplicationContext()Landroid/content/Context;"));
        properties[1] = c0_2.g(new w_2(c0_2.b(CustomTabLogout.class), "customTabsHelper", "getCustomTabsHelper()Lcom/pelvaro/authmanagerlite/customtab/CustomTabsHelper;"));
        properties[2] = c0_2.g(new w_2(c0_2.b(CustomTabLogout.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;"));
        delegatedProperties = properties;
    }

    public CustomTabLogout() {
        this.tag = "WebLogoutImpl";
        final Scope rootScope = getKoin().getRootScope();
        // The Koin lookups run only when these callbacks are invoked; the constructor itself
        // fetches just the root scope.
        this.applicationContextDelegate = h_2.a(new a_2() {
            @Override
            public final Object invoke() {
                return rootScope.get(c0_2.b(Context.class), null, null);
            }
        });
        final Scope rootScope2 = getKoin().getRootScope();
        this.customTabsHelperDelegate = h_2.a(new a_2() {
            @Override
            public final Object invoke() {
                return rootScope2.get(c0_2.b(CustomTabsHelper.class), null, null);
            }
        });
        final Scope rootScope3 = getKoin().getRootScope();
        this.loggerDelegate = h_2.a(new a_2() {
            @Override
            public final Object invoke() {
                // The logger is looked up and cast as KeyValueListener, so the root scope must
                // hold a binding for that type or the first log call fails.
                return rootScope3.get(c0_2.b(KeyValueListener.class), null, null);
            }
        });
    }

    private final Context getApplicationContext() {
        g_2 lazy = this.applicationContextDelegate;
        k_2 property = delegatedProperties[0];
        return (Context) lazy.getValue();
    }

    private final CustomTabsHelper getCustomTabsHelper() {
        g_2 lazy = this.customTabsHelperDelegate;
        k_2 property = delegatedProperties[1];
        return (CustomTabsHelper) lazy.getValue();
    }

    private final KeyValueListener getLogger() {
        g_2 lazy = this.loggerDelegate;
        k_2 property = delegatedProperties[2];
        return (KeyValueListener) lazy.getValue();
    }

    @Override
    public void logout(String uri) {
        m_2.g(uri, "logoutUrl");
        String selectPackage = getCustomTabsHelper().selectPackage(getApplicationContext());
        // This is logged before the check below, so a missing package still shows up, printed as
        // null.
        getLogger().onStarted(tag, "!@ package name for cc tabs " + selectPackage);
        // Without a package that supports custom tabs there is nothing to open
        if (selectPackage == null || selectPackage.length() == 0) {
            return;
        }
        // The activity is started from the application context, not from an activity, so the
        // intent from restartActivity must carry FLAG_ACTIVITY_NEW_TASK or Android refuses to
        // start it.
        getApplicationContext().startActivity(CCTabDSAuthLogoutActivity.Companion.restartActivity(getApplicationContext(), uri));
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }
}
