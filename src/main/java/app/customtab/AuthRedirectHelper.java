package app.customtab;

import android.content.Context;

import app.di3.AmlClientDependency;
import app.di3.KoinPropertyHost;

import dd.c0_2;
import dd.o_2;
import dd.w_2;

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
   * Requests store info for storeUrl from the client dependency resolved under its qualifier.
   */
  public final String openStore(String storeUrl) {


    AmlClientDependency claAm = this.getAmClientDependency();


    claAm.getStoreInfo(storeUrl);

    dd.m_2.r();
    throw null;
  }

  @Override
  public Koin getKoin() {
    return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
  }

  private final pc.g_2 contextLazy;

  private final pc.g_2 amClientDependencyLazy;

  // Constructor
  public AuthRedirectHelper() {
    contextLazy = pc.h_2.a(
            new ContextLookup(
                    getKoin().getRootScope(),
                    null,
                    null));
    // Resolved under the "amlClientDependencyWrapper" qualifier, so only a binding registered with
    // that name matches.
    amClientDependencyLazy = pc.h_2.a(
            new AmClientDependencyLookup(
                    getKoin().getRootScope(),
                    QualifierKt.named("amlClientDependencyWrapper"),
                    null));
    // contextLazy must be assigned before this point, because getContext reads it to build the
    // redirect URL.
    Object[] args = new Object[1];

    args[0] = getContext().getPackageName();
    this.redirectUrl = String.format("exampleauthwebviewdone://%s", Arrays.copyOf(args, 1));
  }

  // Class Lookups
  public static final class ContextLookup extends o_2 implements
          cd.a_2 {
    final Scope scope;
    final Qualifier qualifier;
    final cd.a_2 parameters;

    public ContextLookup(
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
      return scope.get(c0_2.b(Context.class), qualifier, parameters);
    }
  }

  // Class Lookups
  public static final class AmClientDependencyLookup extends o_2 implements
          cd.a_2 {
    final Scope scope;
    final Qualifier qualifier;
    final cd.a_2 parameters;

    public AmClientDependencyLookup(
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
      return scope.get(c0_2.b(AmlClientDependency.class), qualifier, parameters);
    }
  }

  static final kd.k_2[] $$delegatedProperties = new kd.k_2[]{
          c0_2.g(new w_2(
                  c0_2.b(AuthRedirectHelper.class), "context",
                  "getContext()Landroid/content/Context;")),
          c0_2.g(new w_2(
                  c0_2.b(AuthRedirectHelper.class), "amClientDependency",
                  "getAmClientDependency()Lcom/pelvaro/authmanagerlite/IAMLClientDependency;"))
  };
}
