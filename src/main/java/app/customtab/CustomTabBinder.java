package app.customtab;

import android.content.Context;

import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;

import dd.c0_2;
import dd.o_2;
import dd.w_2;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Binds to the custom tab service of the selected browser package
 */
public final class CustomTabBinder implements KoinPropertyHost {
  static final kd.k_2[] contextLazyKeys = new kd.k_2[]{
          c0_2.g(new w_2(
                  c0_2.b(CustomTabBinder.class), "context",
                  "getContext()Landroid/content/Context;")),
          c0_2.g(new w_2(
                  c0_2.b(CustomTabBinder.class), "customTabActivityHelper",
                  "getCustomTabActivityHelper()Lcom/pelvaro/authmanagerlite/customtab/CustomTabActivityHelper;")),
          c0_2.g(new w_2(
                  c0_2.b(CustomTabBinder.class), "customTabsHelper",
                  "getCustomTabsHelper()Lcom/pelvaro/authmanagerlite/customtab/CustomTabsHelper;")),
          c0_2.g(new w_2(
                  c0_2.b(CustomTabBinder.class), "logger",
                  "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;"))
  };

  private final Context getContext() {
    return (Context) contextLazy.getValue();
  }

  private final CustomTabActivityHelper getCustomTabActivityHelper() {
    return (CustomTabActivityHelper) customTabActivityHelperLazy.getValue();
  }

  private final CustomTabsHelper getCustomTabsHelper() {
    return (CustomTabsHelper) customTabsHelperLazy.getValue();
  }

  private final KeyValueListener getLogger() {
    return (KeyValueListener) loggerLazy.getValue();
  }

  /**
   * Asks CustomTabsHelper for a browser package and binds to its custom tab service. A null or
   * empty package skips both the log line and the bind, so nothing connects.
   */
  public final void bind() {

    String packageName = getCustomTabsHelper().selectPackage(getContext());


    if (packageName != null && packageName.length() != 0) {
      final String message = "!@  packageName  " + packageName;
      getLogger().onStarted(tag, message);
      // CustomTabActivityHelper.bind returns at once when it already holds a client, so repeated
      // calls do not bind twice.
      getCustomTabActivityHelper().bind(packageName, getContext());
    }
  }

  @Override
  public Koin getKoin() {
    return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
  }

  private static String tag;
  private static final pc.g_2 contextLazy;
  private static final pc.g_2 customTabActivityHelperLazy;
  private static final pc.g_2 customTabsHelperLazy;
  private static final pc.g_2 loggerLazy;

  // Constructor
  private CustomTabBinder() {
  }

  static {
    tag = "BindCustomTabService";
    // INSTANCE must be assigned before the lookups below, since each one calls INSTANCE.getKoin().
    // Moving this line later would throw a NullPointerException while the class initializes.
    INSTANCE = new CustomTabBinder();
    // All four lookups capture the root scope once, when the class loads. They resolve with no
    // qualifier and no parameters.
    contextLazy = pc.h_2.a(
            new ContextLookup(
                    CustomTabBinder.INSTANCE.getKoin().getRootScope(),
                    null,
                    null));
    tag = "BindCustomTabService";
    customTabActivityHelperLazy = pc.h_2.a(
            new CustomTabActivityHelperLookup(
                    CustomTabBinder.INSTANCE.getKoin().getRootScope(),
                    null,
                    null));
    customTabsHelperLazy = pc.h_2.a(
            new CustomTabsHelperLookup(
                    CustomTabBinder.INSTANCE.getKoin().getRootScope(),
                    null,
                    null));
    loggerLazy = pc.h_2.a(
            new LoggerLookup(
                    CustomTabBinder.INSTANCE.getKoin().getRootScope(),
                    null,
                    null));
  }

  // Class Lookups
  public static final class ContextLookup extends o_2 implements
          cd.a_2 {
    final Scope scope;
    final Qualifier qualifier;
    final cd.a_2 parameters;

    public ContextLookup(
            Scope scope,
            Qualifier qualifier,
            cd.a_2 parameters) {
      super(0);
      this.scope = scope;
      this.qualifier = qualifier;
      this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
      Scope scope = this.scope;
      Qualifier qualifier = this.qualifier;
      cd.a_2 parameters = this.parameters;
      return scope.get(c0_2.b(Context.class), qualifier, parameters);
    }
  }

  // Class Lookups
  public static final class CustomTabActivityHelperLookup extends o_2 implements
          cd.a_2 {
    final Scope scope;
    final Qualifier qualifier;
    final cd.a_2 parameters;

    public CustomTabActivityHelperLookup(
            Scope scope, Qualifier qualifier, cd.a_2 parameters) {
      super(0);
      this.scope = scope;
      this.qualifier = qualifier;
      this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
      Scope scope = this.scope;
      Qualifier qualifier = this.qualifier;
      cd.a_2 parameters = this.parameters;
      return scope.get(c0_2.b(CustomTabActivityHelper.class), qualifier, parameters);
    }
  }

  // Class Lookups
  public static final class CustomTabsHelperLookup extends o_2 implements
          cd.a_2 {
    final Scope scope;
    final Qualifier qualifier;
    final cd.a_2 parameters;

    public CustomTabsHelperLookup(
            Scope scope, Qualifier qualifier, cd.a_2 parameters) {
      super(0);
      this.scope = scope;
      this.qualifier = qualifier;
      this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
      Scope scope = this.scope;
      Qualifier qualifier = this.qualifier;
      cd.a_2 parameters = this.parameters;
      return scope.get(c0_2.b(CustomTabsHelper.class), qualifier, parameters);
    }
  }

  // Class Lookups
  public static final class LoggerLookup extends o_2 implements
          cd.a_2 {
    final Scope scope;
    final Qualifier qualifier;
    final cd.a_2 parameters;

    public LoggerLookup(
            Scope scope, Qualifier qualifier, cd.a_2 parameters) {
      super(0);
      this.scope = scope;
      this.qualifier = qualifier;
      this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
      Scope scope = this.scope;
      Qualifier qualifier = this.qualifier;
      cd.a_2 parameters = this.parameters;
      return scope.get(c0_2.b(KeyValueListener.class), qualifier, parameters);
    }
  }

  /**
   * The only instance, since the constructor is private. It is created in the static initializer
   * before any lookup is built.
   */
  public static final CustomTabBinder INSTANCE;
}
