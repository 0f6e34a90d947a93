/*
 * Builds the app's custom redirect URL from its package name and looks up a store's redirect URI
 * through the named AML client dependency. Both the Context and that dependency come from the Koin
 * root scope through lazy lookups. The Context is forced during construction because the redirect
 * URL is computed there, while the dependency is resolved only on the first openStore call.
 */
package app.customtab;

import android.content.Context;

import app.di3.AmlClientDependency;
import com.pelvaro.authmanagerlite.data.model.TokenRequestBase;
import app.di3.KoinPropertyHost;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.util.Arrays;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.scope.Scope;

/**
 * Auth redirect helper
 */
public final class AuthRedirectHelper implements KoinPropertyHost {
  private final String suffix = "_ri";
  private final String redirectUrlFormat = "exampleauthwebviewdone://%s";
  private final String redirectUrl;

  private final Context getContext() {
    return (Context) contextLazy.getValue();
  }

  private final AmlClientDependency getAmClientDependency() {
    return (AmlClientDependency) amClientDependencyLazy.getValue();
  }

  public final String getRedirectUrl() {
    return this.redirectUrl;
  }

  /**
   * Returns the redirect URI of the store info the client dependency gives for storeUrl; a null
   * store info ends in a NullPointerException from the Kotlin intrinsic rather than a null return.
   */
  public final String openStore(String storeUrl) {


    AmlClientDependency claAm = this.getAmClientDependency();


    TokenRequestBase storeInfo = claAm.getStoreInfo(storeUrl);
    if (storeInfo == null) {
      Intrinsics.throwNpe();
    }
    return storeInfo.getRedirectUri();
  }

  @Override
  public Koin getKoin() {
    return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
  }

  private final Lazy contextLazy;

  private final Lazy amClientDependencyLazy;

  // Constructor
  public AuthRedirectHelper() {
    // Both lazies must be assigned before getContext is called below, or the getter would read a
    // null field.
    contextLazy = LazyKt.lazy(
            new ContextLookup(
                    getKoin().getScopeRegistry().getRootScope(),
                    null,
                    null));
    // The named qualifier makes Koin resolve only the definition registered under this name, not
    // an unqualified one.
    amClientDependencyLazy = LazyKt.lazy(
            new AmClientDependencyLookup(
                    getKoin().getScopeRegistry().getRootScope(),
                    QualifierKt.named("amlClientDependencyWrapper"),
                    null));
    Object[] args = new Object[1];

    // Reading the Context here resolves it from Koin at construction time, so a Context definition
    // must exist before any instance is created.
    args[0] = getContext().getPackageName();
    this.redirectUrl = String.format("exampleauthwebviewdone://%s", Arrays.copyOf(args, 1));
  }

  // Class Lookups
  public static final class ContextLookup extends Lambda implements
          Function0 {
    final Scope scope;
    final Qualifier qualifier;
    final Function0 parameters;

    public ContextLookup(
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
      return scope.get(Reflection.getOrCreateKotlinClass(Context.class), qualifier, parameters);
    }
  }

  // Class Lookups
  public static final class AmClientDependencyLookup extends Lambda implements
          Function0 {
    final Scope scope;
    final Qualifier qualifier;
    final Function0 parameters;

    public AmClientDependencyLookup(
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
      // Returns the dependency under the qualifier passed in, which for this class is the named
      // wrapper definition.
      return scope.get(Reflection.getOrCreateKotlinClass(AmlClientDependency.class), qualifier, parameters);
    }
  }

  static final KProperty[] $$delegatedProperties = new KProperty[]{
          Reflection.property1(new PropertyReference1Impl(
                  Reflection.getOrCreateKotlinClass(AuthRedirectHelper.class), "context",
                  "getContext()Landroid/content/Context;")),
          Reflection.property1(new PropertyReference1Impl(
                  Reflection.getOrCreateKotlinClass(AuthRedirectHelper.class), "amClientDependency",
                  "getAmClientDependency()Lcom/pelvaro/authmanagerlite/IAMLClientDependency;"))
  };
}
