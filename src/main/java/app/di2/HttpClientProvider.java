/*
 * Creates a Koin component that lazily resolves three collaborators from the Koin root scope.
 * These are a client dependency bound under a name, a logger and a cookie jar provider. The
 * constructor fetches the root scope right away, since getKoin must already work when an instance
 * is built. Each actual lookup is deferred inside a Lazy and runs only when its value is first
 * requested. The delegatedProperties array holds Kotlin property references in the same order as
 * the three Lazy fields.
 */
package app.di2;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.PropertyReference1Impl;

import kotlin.reflect.KProperty;

import kotlin.jvm.functions.Function0;

import app.di.contracts.WHClientDependencyContract;
import app.di.contracts.WHHttpClientContract;
import app.di.WHKoinComponent;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class HttpClientProvider implements WHKoinComponent, WHHttpClientContract {
   /**
    * Holds one property reference per delegated property, in the order clientDependency, logger,
    * cookieJarProvider. Index positions must stay aligned with the three Lazy fields below.
    */
   static final KProperty[] delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HttpClientProvider.class), "clientDependency", "getClientDependency()Lcom/pelvaro/workspace/helper/model/IWHClientDependency;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HttpClientProvider.class), "logger", "getLogger()Lcom/pelvaro/workspace/helper/common/ILogger;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HttpClientProvider.class),   "cookieJarProvider", "getCookieJarProvider()Lcom/pelvaro/workspace/helper/common/IWHCookieJarProvider;"))};


   private final String tag;
   private final Object lock;

   /**
    * Each Lazy is computed at most once, on first access, and then cached. Kotlin's default lazy
    * mode synchronizes that first computation across threads.
    */
   private final Lazy clientDependency$delegate;
   private final Lazy logger$delegate;
   private final Lazy cookieJarProvider$delegate;

   public HttpClientProvider() {
      this.tag = "HttpClientProviderImpl";
      this.lock = new Object();

      // The lookup needs both the WHClientDependencyContract type and this exact name. A binding
      // registered without the name, or under another name, will not be found.
      StringQualifier qualifier = QualifierKt.named("whClientDependencyWrapperName");
      // The scope is captured now, but nothing is resolved from it until the Lazy below is first
      // read.
      Scope rootScope = this.getKoin().getScopeRegistry().getRootScope();
      Lazy clientDependencyLazy = LazyKt.lazy(new Function0() {

          @Override
          public final Object invoke() {

                  // Passes a null parameters function, so the binding's definition receives no
                  // injection parameters.
                  return rootScope.get(Reflection.getOrCreateKotlinClass(WHClientDependencyContract.class), qualifier, null);
              }
          });
      this.clientDependency$delegate = clientDependencyLazy;

      Scope loggerScope = this.getKoin().getScopeRegistry().getRootScope();
      Lazy lazyDelegate = LazyKt.lazy(new Function0() {

          public final Object invoke() {
              // Resolves by type alone with no qualifier, so exactly one unnamed ILogger binding
              // must exist in the root scope.
              return loggerScope.get(Reflection.getOrCreateKotlinClass(ILogger.class), (Qualifier)null, (Function0)null);
          }
      });
      this.logger$delegate = lazyDelegate;

      Scope cookieJarScope = this.getKoin().getScopeRegistry().getRootScope();
      lazyDelegate = LazyKt.lazy(new Function0() {

         public final Object invoke() {
            // Resolves by the CookieJarProvider type without a qualifier, in the same way as the
            // logger.
            return cookieJarScope.get(Reflection.getOrCreateKotlinClass(CookieJarProvider.class), (Qualifier)null, (Function0)null);
         }
      });
      this.cookieJarProvider$delegate = lazyDelegate;
   }

   @Override
   public Koin getKoin() {
      // The constructor calls this method, so it is used before any field of this class is
      // assigned.
      return WHKoinComponent.WHKoinComponentUtil.getKoin(this);
   }
}
