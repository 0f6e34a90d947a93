/*
 * Sends a request that destroys a server-side token and returns the HTTP status code of the
 * response. destroyToken reads the token and service hint URL from the response object. It asks
 * TokenRequestFactory for the request body and Authorization header, and sets the shared Koin
 * property "retrofitBaseUrl" if it is still unset. It then posts through the service from
 * ApiClientFactory. The factory, the client provider and the logger each sit in a kotlin Lazy
 * built in the constructor, so each is looked up in the Koin root scope only on first use.
 */
package app.auth.session;

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;

import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;
import app.network.ApiClientFactory;
import app.network.HttpApi;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import okhttp3.RequestBody;
import auth.token.network.TokenRequestFactory;

import kotlin.jvm.functions.Function0;

import database.DestroyTokensUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.PropertyReference1Impl;

import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Destroys a server-side token using TokenRequestFactory and the network provider. All three dependencies
 * are resolved lazily from the Koin root scope.
 */
public final class DestroyTokenRepository implements KoinPropertyHost, DestroyTokensUtils {
  // Property references of the lazily injected dependencies.
  static final KProperty[] delegates;

  /**
   * Each Lazy resolves its dependency on the first getter call and returns that cached instance on
   * every later call.
   */
  private final Lazy dsAuthUtils$delegate;
  private final Lazy networkTokenProvider$delegate;
  /**
   * Tag passed with each log call this class makes.
   */
  private final String tag = "DestroyToken";
  private final Lazy logger$delegate;

  private final TokenRequestFactory getDsAuthUtils() {
    Lazy delegate = this.dsAuthUtils$delegate;
    KProperty property = delegates[0];
    return (TokenRequestFactory)delegate.getValue();
  }

  private final ApiClientFactory getNetworkTokenProvider() {
    Lazy delegate = this.networkTokenProvider$delegate;
    KProperty property = delegates[1];
    return (ApiClientFactory)delegate.getValue();
  }

  private final KeyValueListener getLogger() {
    Lazy delegate = this.logger$delegate;
    KProperty property = delegates[2];
    return (KeyValueListener)delegate.getValue();
  }

  @Override
  public int destroyToken(RequestTokenResponse requestTokenResponse) {
    Intrinsics.checkParameterIsNotNull(requestTokenResponse, "requestTokenResponse");
    String session = requestTokenResponse.getToken();
    // Only the token's length is logged, never its value; a 40-character token logs "40".
    this.getLogger().onStarted(this.tag, "!@ Sending request to destroy token with length " + session.length());
    // A null service hint URL ends the call here with a NullPointerException. This happens before
    // the body or header is built and before anything is sent, because the URL is needed both to
    // seed the base URL and as the request target.
    if (requestTokenResponse.getServiceHintUrl() == null) {
      Intrinsics.throwNpe();
    }

    // Body and Authorization header are both derived from the same token string.
    RequestBody body = this.getDsAuthUtils().createDestroyTokenBody(session);
    Map<String, String> headers = new HashMap<>();
    headers.put("Authorization", this.getDsAuthUtils().buildAuthHeader(session));
    try {
      // A logout job may be the process's first network call: the base URL is stored as AuthTokenService stores it.
      if (this.getKoin().getProperty("retrofitBaseUrl") == null) {
        // toBaseUrl reduces the full service hint URL to the stored base URL. The property is
        // written only when it is unset, so a value already stored by an earlier caller is kept.
        this.getKoin().setProperty("retrofitBaseUrl", this.getDsAuthUtils().toBaseUrl(new URL(requestTokenResponse.getServiceHintUrl())));
      }
      // execute() runs the call on the calling thread, and the method's result is just the
      // response's status code.
      return HttpApi.HttpApiDefaults.postRequest(this.getNetworkTokenProvider().getService(), requestTokenResponse.getServiceHintUrl(), headers, null, body, 4, null).execute().code();
    } catch (IOException e) {
      // Both a malformed service hint URL (MalformedURLException is an IOException) and a failed
      // network call land here and are rethrown unchecked, since destroyToken declares no checked
      // exceptions.
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public Koin getKoin() {
    // Koin is resolved through the shared helper on every call and is not cached in this class.
    return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
  }

  /**
   * The root scope is fetched here only to build the Lazy holders; none of the three dependencies
   * is resolved until its getter is first called.
   */
  public DestroyTokenRepository() {
    Scope rootScope = this.getKoin().getScopeRegistry().getRootScope();
    this.dsAuthUtils$delegate = LazyKt.lazy(new DestroyTokenRepository.DsAuthUtilsFactory(rootScope, (Qualifier)null, (Function0)null));
    rootScope = this.getKoin().getScopeRegistry().getRootScope();
    this.networkTokenProvider$delegate = LazyKt.lazy(new DestroyTokenRepository.NetworkProviderFactory(rootScope, (Qualifier)null, (Function0)null));
    rootScope = this.getKoin().getScopeRegistry().getRootScope();
    this.logger$delegate = LazyKt.lazy(new DestroyTokenRepository.LoggerFactory(rootScope, (Qualifier)null, (Function0)null));
  }

  static {
    // One property reference per Lazy, in the order the getters index them: factory 0, network
    // provider 1, logger 2.
    KProperty[] properties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DestroyTokenRepository.class), "dsAuthUtils", "getDsAuthUtils()Lcom/pelvaro/authmanagerlite/authtoken/DSAuthUtils;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DestroyTokenRepository.class), "networkTokenProvider", "getNetworkTokenProvider()Lcom/pelvaro/authmanagerlite/network/AMLNetworkProvider;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DestroyTokenRepository.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;"))};
    delegates = properties;
  }

  /**
   * Looks up TokenRequestFactory in the captured scope, with the qualifier and parameters given
   * (both null here), when the Lazy is first read.
   */
  public static final class DsAuthUtilsFactory extends Lambda implements Function0 {
    final Scope $this_inject;
    final Qualifier $qualifier;
    final Function0 $parameters;

    @Override
    public final Object invoke() {
      return this.$this_inject.get(Reflection.getOrCreateKotlinClass(TokenRequestFactory.class), this.$qualifier, this.$parameters);
    }

    public DsAuthUtilsFactory(Scope scope, Qualifier qualifier, Function0 parameters) {
      super(0);
      this.$this_inject = scope;
      this.$qualifier = qualifier;
      this.$parameters = parameters;
    }
  }

  /**
   * Fetches ApiClientFactory from the captured scope with the given qualifier and parameters,
   * both null here, when the Lazy is first read.
   */
  public static final class NetworkProviderFactory extends Lambda implements Function0 {
    final Scope $this_inject;
    final Qualifier $qualifier;
    final Function0 $parameters;

    @Override
    public final Object invoke() {
      return this.$this_inject.get(Reflection.getOrCreateKotlinClass(ApiClientFactory.class), this.$qualifier, this.$parameters);
    }

    public NetworkProviderFactory(Scope scope, Qualifier qualifier, Function0 parameters) {
      super(0);
      this.$this_inject = scope;
      this.$qualifier = qualifier;
      this.$parameters = parameters;
    }
  }

  /**
   * Same kind of lookup for KeyValueListener, which destroyToken uses for its start log.
   */
  public static final class LoggerFactory extends Lambda implements Function0 {
    final Scope $this_inject;
    final Qualifier $qualifier;
    final Function0 $parameters;

    @Override
    public final Object invoke() {
      return this.$this_inject.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), this.$qualifier, this.$parameters);
    }

    public LoggerFactory(Scope scope, Qualifier qualifier, Function0 parameters) {
      super(0);
      this.$this_inject = scope;
      this.$qualifier = qualifier;
      this.$parameters = parameters;
    }
  }
}
