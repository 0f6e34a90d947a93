package app.di2;

import dd.c0_2;
import dd.w_2;

import kd.k_2;

import cd.a_2;

import app.contract.WHClientDependencyContract;
import app.contract.WHHttpClientContract;
import app.di.WHKoinComponent;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;

import pc.g_2;
import pc.h_2;

/**
 * Three collaborators come from the Koin root scope; each lookup runs inside its invoke body
 * rather than in the constructor.
 */
public final class HttpClientProvider implements WHKoinComponent, WHHttpClientContract {
   /**
    * One entry per $delegate field, in field order; each name and getter descriptor must match its
    * field.
    */
   static final k_2[] delegatedProperties = new k_2[]{c0_2.g(new w_2(c0_2.b(HttpClientProvider.class), "clientDependency", "getClientDependency()Lcom/pelvaro/workspace/helper/model/IWHClientDependency;")), c0_2.g(new w_2(c0_2.b(HttpClientProvider.class), "logger", "getLogger()Lcom/pelvaro/workspace/helper/common/ILogger;")), c0_2.g(new w_2(c0_2.b(HttpClientProvider.class),   "cookieJarProvider", "getCookieJarProvider()Lcom/pelvaro/workspace/helper/common/IWHCookieJarProvider;"))};


   private final String tag;
   private final Object lock;

   private final g_2 clientDependency$delegate;
   private final g_2 logger$delegate;
   private final g_2 cookieJarProvider$delegate;

   public HttpClientProvider() {
      this.tag = "HttpClientProviderImpl";
      this.lock = new Object();

      // The dependency is bound under this name; a lookup without the qualifier would not reach
      // that binding.
      StringQualifier qualifier = QualifierKt.named("whClientDependencyWrapperName");
      // getKoin() is called while constructing, so its result must already be usable when this
      // object is created.
      Scope rootScope = this.getKoin().getRootScope();
      g_2 clientDependencyLazy = h_2.a(new a_2() {

          @Override
          public final Object invoke() {

                  return rootScope.get(c0_2.b(WHClientDependencyContract.class), qualifier, null);
              }
          });
      this.clientDependency$delegate = clientDependencyLazy;

      Scope loggerScope = this.getKoin().getRootScope();
      g_2 lazyDelegate = h_2.a(new a_2() {

          public final Object invoke() {
              // Without a qualifier this resolves the unnamed ILogger binding.
              return loggerScope.get(c0_2.b(ILogger.class), (Qualifier)null, (a_2)null);
          }
      });
      this.logger$delegate = lazyDelegate;

      Scope cookieJarScope = this.getKoin().getRootScope();
      lazyDelegate = h_2.a(new a_2() {

         public final Object invoke() {
            // Likewise resolves the unnamed CookieJarProvider binding.
            return cookieJarScope.get(c0_2.b(CookieJarProvider.class), (Qualifier)null, (a_2)null);
         }
      });
      this.cookieJarProvider$delegate = lazyDelegate;
   }

   @Override
   public Koin getKoin() {
      return WHKoinComponent.WHKoinComponentUtil.getKoin(this);
   }
}
