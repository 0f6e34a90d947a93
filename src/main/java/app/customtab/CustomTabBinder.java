/*
 * Holds a single process-wide instance that picks a browser package for custom tabs and starts
 * binding to its service. Its four collaborators are the Context, the activity helper, the package
 * selector and the logger. Each is a static lazy resolved from the Koin root scope on first use.
 * bind asks the selector for a package and, only when one is found, logs it and hands it with the
 * Context to the activity helper's bind.
 */
package app.customtab;

import android.content.Context;

import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Binds to the custom tab service of the selected browser package
 */
public final class CustomTabBinder implements KoinPropertyHost {
  /**
   * Kotlin property references for the four lazily delegated properties, listed in the same order
   * as the lazy fields.
   */
  static final KProperty[] contextLazyKeys = new KProperty[]{
          Reflection.property1(new PropertyReference1Impl(
                  Reflection.getOrCreateKotlinClass(CustomTabBinder.class), "context",
                  "getContext()Landroid/content/Context;")),
          Reflection.property1(new PropertyReference1Impl(
                  Reflection.getOrCreateKotlinClass(CustomTabBinder.class), "customTabActivityHelper",
                  "getCustomTabActivityHelper()Lcom/pelvaro/authmanagerlite/customtab/CustomTabActivityHelper;")),
          Reflection.property1(new PropertyReference1Impl(
                  Reflection.getOrCreateKotlinClass(CustomTabBinder.class), "customTabsHelper",
                  "getCustomTabsHelper()Lcom/pelvaro/authmanagerlite/customtab/CustomTabsHelper;")),
          Reflection.property1(new PropertyReference1Impl(
                  Reflection.getOrCreateKotlinClass(CustomTabBinder.class), "logger",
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
   * Each call runs package selection again, so the choice follows the installed browsers at call
   * time; the activity helper's bind returns early when it is already connected or binding.
   */
  public final void bind() {

    String packageName = getCustomTabsHelper().selectPackage(getContext());


    // A null or empty package, which selectPackage returns when the dependency reports enabled or
    // no suitable browser is found, leaves binding untouched.
    if (packageName != null && packageName.length() != 0) {
      final String message = "!@  packageName  " + packageName;
      getLogger().onStarted(tag, message);
      // The Context passed on is the one resolved from Koin, not one supplied by a caller.
      getCustomTabActivityHelper().bind(packageName, getContext());
    }
  }

  @Override
  public Koin getKoin() {
    return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
  }

  /**
   * Not final; it is assigned in the static block before bind can run.
   */
  private static String tag;
  private static final Lazy contextLazy;
  private static final Lazy customTabActivityHelperLazy;
  private static final Lazy customTabsHelperLazy;
  private static final Lazy loggerLazy;

  // Constructor
  private CustomTabBinder() {
  }

  static {
    tag = "BindCustomTabService";
    // INSTANCE must be created before the lazies below, since each lookup is built from
    // INSTANCE.getKoin(); reversing the order would dereference a null INSTANCE.
    INSTANCE = new CustomTabBinder();
    // The root scope is read here, during class initialisation, so Koin must be started before the
    // class is first touched; the lookups themselves run only on the first getter call.
    contextLazy = LazyKt.lazy(
            new ContextLookup(
                    CustomTabBinder.INSTANCE.getKoin().getScopeRegistry().getRootScope(),
                    null,
                    null));
    tag = "BindCustomTabService";
    // No qualifier is passed to any of these, so each resolves the unqualified definition of its
    // type.
    customTabActivityHelperLazy = LazyKt.lazy(
            new CustomTabActivityHelperLookup(
                    CustomTabBinder.INSTANCE.getKoin().getScopeRegistry().getRootScope(),
                    null,
                    null));
    customTabsHelperLazy = LazyKt.lazy(
            new CustomTabsHelperLookup(
                    CustomTabBinder.INSTANCE.getKoin().getScopeRegistry().getRootScope(),
                    null,
                    null));
    loggerLazy = LazyKt.lazy(
            new LoggerLookup(
                    CustomTabBinder.INSTANCE.getKoin().getScopeRegistry().getRootScope(),
                    null,
                    null));
  }

  // Class Lookups
  public static final class ContextLookup extends Lambda implements
          Function0 {
    final Scope scope;
    final Qualifier qualifier;
    final Function0 parameters;

    public ContextLookup(
            Scope scope,
            Qualifier qualifier,
            Function0 parameters) {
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
      // Each lookup class follows this shape: it keeps the scope, qualifier and parameters and
      // calls Scope.get for one fixed type when the lazy first asks.
      return scope.get(Reflection.getOrCreateKotlinClass(Context.class), qualifier, parameters);
    }
  }

  // Class Lookups
  public static final class CustomTabActivityHelperLookup extends Lambda implements
          Function0 {
    final Scope scope;
    final Qualifier qualifier;
    final Function0 parameters;

    public CustomTabActivityHelperLookup(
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
      return scope.get(Reflection.getOrCreateKotlinClass(CustomTabActivityHelper.class), qualifier, parameters);
    }
  }

  // Class Lookups
  public static final class CustomTabsHelperLookup extends Lambda implements
          Function0 {
    final Scope scope;
    final Qualifier qualifier;
    final Function0 parameters;

    public CustomTabsHelperLookup(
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
      return scope.get(Reflection.getOrCreateKotlinClass(CustomTabsHelper.class), qualifier, parameters);
    }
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
      return scope.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), qualifier, parameters);
    }
  }

  /**
   * Assigned in the static initialiser, so reading it also triggers creation of all the static
   * lazies.
   */
  public static final CustomTabBinder INSTANCE;
}
