/*
 * Resolves a token for a resource request as an RxJava Observable. requestToken first tries to
 * parse an auth challenge from the request's header. If none is usable, it looks the challenge up
 * in the db source and then on the network, saving what the network returns in the db. Each
 * challenge is switched into a token request whose reason code decides whether to read the db or
 * discard one token or all tokens for a store URL, and whether the network may be asked. HTTP
 * failures become result items, and the whole chain is subscribed on the injected scheduler;
 * dependencies come lazily from the Koin root scope.
 */
package app.auth.session;

import com.pelvaro.authmanagerlite.common.exceptions.AMLException;
import com.pelvaro.authmanagerlite.data.model.AuthChallenge;
import com.pelvaro.authmanagerlite.data.model.RequestParamInternal;
import com.pelvaro.authmanagerlite.data.model.TokenRequestParams;
import com.pelvaro.authmanagerlite.data.model.UrlChallengeParamInternal;

import app.di3.KoinPropertyHost;
import app.exception.EmptyException;
import app.exception.HttpException;
import app.exception.SimpleException;
import app.jobs.KeyValueListener;
import auth.challenge.ChallengeParser;
import auth.token.network.TokenRequestFactory;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.oauth.Preferences;
import database.SecondaryTokenDataSourceContract;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.PropertyReference1Impl;

import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;

import result.TokenResult;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

public final class DsAuthTokenRepository implements KoinPropertyHost, Preferences {
  // Property references of the lazily injected dependencies.
  static final KProperty[] delegates;

  /**
   * Each Lazy holder is resolved once, on the first read through its getter, and cached after
   * that.
   */
  private final Lazy scheduler$delegate;

  private final String tag = "DSAuthTokenRepository";
  private final Lazy logger$delegate;

  private final Lazy dsAuthUtils$delegate;

  private final Scheduler getScheduler() {
    Lazy delegate = this.scheduler$delegate;
    KProperty property = delegates[0];
    return (Scheduler)delegate.getValue();
  }

  private final KeyValueListener getLogger() {
    Lazy delegate = this.logger$delegate;
    KProperty property = delegates[1];
    return (KeyValueListener)delegate.getValue();
  }

  @Override
  public Observable requestToken(TokenRequestParams tokenRequest,
      boolean networkFallback) {
    Intrinsics.checkParameterIsNotNull(tokenRequest, "tokenRequest");
    // The two data sources implement the same contract and are told apart only by these named
    // qualifiers. Both are fetched from the root scope on every call rather than through a Lazy.
    StringQualifier networkQualifier = QualifierKt.named("secondaryTokenNwkDataSourceName");
    SecondaryTokenDataSourceContract networkDataSourceSecondary = (SecondaryTokenDataSourceContract)this.getKoin().getScopeRegistry().getRootScope()
        .get(Reflection.getOrCreateKotlinClass(SecondaryTokenDataSourceContract.class), networkQualifier, (Function0)null);
    StringQualifier dbQualifier = QualifierKt.named("secondaryDbDataSourceName");
    SecondaryTokenDataSourceContract dbDataSourceSecondary = (SecondaryTokenDataSourceContract)this.getKoin().getScopeRegistry().getRootScope()
        .get(Reflection.getOrCreateKotlinClass(SecondaryTokenDataSourceContract.class), dbQualifier, (Function0)null);
    this.getLogger().onStarted(this.tag, "!@ requested token for store url " + tokenRequest.getStoreUrl() + " for resource  " + tokenRequest.getUrl());
    // Captures the request, both sources and the fallback flag so that each challenge emitted
    // below can be turned into a token request.
    DsAuthTokenRepository.ChallengeSwitchFunction switchFunction = new DsAuthTokenRepository.ChallengeSwitchFunction(this, tokenRequest, dbDataSourceSecondary, networkDataSourceSecondary, networkFallback);
    // Operator order matters. Challenge resolution runs first, then switchMap to tokens, then
    // error mapping, so an HttpException from either stage becomes a TokenResult.HttpFailure item.
    // subscribeOn applies to the whole upstream chain, including the header parse in
    // AuthChallengeSource.
    Observable tokens = switchFunction.switchToChallenge(this.resolveAuthChallenge2(dbDataSourceSecondary, networkDataSourceSecondary, tokenRequest)).onErrorResumeNext(DsAuthTokenRepository.ThrowableMapper.INSTANCE).subscribeOn(this.getScheduler());
    Intrinsics.checkExpressionValueIsNotNull(tokens, "resolveAuthChallenge(dbD\u2026  .subscribeOn(scheduler)");
    return tokens;
  }

  /**
   * Picks the token source from the challenge's reason code and returns the resulting Observable.
   * Discards happen right away while this method runs, not when the returned Observable is
   * subscribed.
   */
  public final Observable requestTokenForAuthChallenge(RequestParamInternal requestParamInternal, SecondaryTokenDataSourceContract dbDataSourceSecondary, SecondaryTokenDataSourceContract networkDataSourceSecondary, boolean networkFallback) {
    Intrinsics.checkParameterIsNotNull(requestParamInternal, "requestParamInternal");
    Intrinsics.checkParameterIsNotNull(dbDataSourceSecondary, "dbDataSourceSecondary");
    Intrinsics.checkParameterIsNotNull(networkDataSourceSecondary, "networkDataSourceSecondary");
    AuthChallenge authChallenge = requestParamInternal.getAuthChallenge();
    this.getLogger().onStarted(this.tag, "  requestTokenForAuthChallenge for realm " + authChallenge.getRealm() + " , " + authChallenge.getReason() + " ");
    Observable tokens;
    // Reason code 0 reads the db; 1 discards this token; 2 and 3 share one branch that discards by
    // store URL; any other code yields a SimpleException naming the reason.
    switch(authChallenge.getReasonCode()) {
      case 0:
        // If the db read fails, DbTokenFallback decides whether the network is tried or the error
        // is passed on.
        tokens = dbDataSourceSecondary.getToken(requestParamInternal).onErrorResumeNext(new DsAuthTokenRepository.DbTokenFallback(networkFallback, networkDataSourceSecondary, requestParamInternal));
        Intrinsics.checkExpressionValueIsNotNull(tokens, "dbDataSourceSecondary.ge\u2026      }\n                }");
        return tokens;
      case 1:
        this.getLogger().onFailed(this.tag, "!@ discarding token...");
        // The discard comes before the fallback check, so with networkFallback false the stored
        // token is already gone and the caller still gets an AMLException.
        dbDataSourceSecondary.discardToken(requestParamInternal);
        if (networkFallback) {
          tokens = networkDataSourceSecondary.getToken(requestParamInternal);
        } else {
          // Observable.error defers the failure until subscription; this method itself returns
          // normally.
          tokens = Observable.error(new AMLException("Discarding token from db"));
          Intrinsics.checkExpressionValueIsNotNull(tokens, "Observable.error(AMLExce\u2026scarding token from db\"))");
        }
        return tokens;
      case 2:
      case 3:
        this.getLogger().onFailed(this.tag, "!@ discarding token family...");
        // The store URL is passed here, not the resource URL the request targets.
        dbDataSourceSecondary.discardTokensForUrl(requestParamInternal.getStoreUrl());
        if (networkFallback) {
          tokens = networkDataSourceSecondary.getToken(requestParamInternal);
        } else {
          tokens = Observable.error(new AMLException("Discarding token family from db"));
          Intrinsics.checkExpressionValueIsNotNull(tokens, "Observable.error(AMLExce\u2026g token family from db\"))");
        }
        return tokens;
      default:
        // The reason text, not the numeric code, goes into the message.
        tokens = Observable.error(new SimpleException("Unexpected challenge reason " + authChallenge.getReason()));
        Intrinsics.checkExpressionValueIsNotNull(tokens, "Observable.error(Unexpec\u2026{authChallenge.reason}\"))");
        return tokens;
    }
  }

  /**
   * Starts from the challenge in the request header. Any error on that path, whether
   * EmptyException when no complete challenge is found or an AMLException from parsing, switches
   * to NetworkTokenFallback, which tries the db and then the network.
   */
  public final Observable resolveAuthChallenge2(SecondaryTokenDataSourceContract dbDataSourceSecondary, SecondaryTokenDataSourceContract networkDataSourceSecondary, TokenRequestParams tokenRequest) {
    Intrinsics.checkParameterIsNotNull(dbDataSourceSecondary, "dbDataSourceSecondary");
    Intrinsics.checkParameterIsNotNull(networkDataSourceSecondary, "networkDataSourceSecondary");
    Intrinsics.checkParameterIsNotNull(tokenRequest, "tokenRequest");
    Observable challenges = this.authChallengeFromRequest(tokenRequest).onErrorResumeNext(new DsAuthTokenRepository.NetworkTokenFallback(this, dbDataSourceSecondary, tokenRequest, networkDataSourceSecondary));
    Intrinsics.checkExpressionValueIsNotNull(challenges, "resolveChallengeFromResp\u2026(scheduler)\n            }");
    return challenges;
  }

  /**
   * Nothing is parsed here; Observable.create runs AuthChallengeSource again on each subscription.
   */
  public final Observable authChallengeFromRequest(TokenRequestParams tokenRequest) {
    Intrinsics.checkParameterIsNotNull(tokenRequest, "tokenRequest");
    Observable challenges = Observable.create(new DsAuthTokenRepository.AuthChallengeSource(this, tokenRequest));
    Intrinsics.checkExpressionValueIsNotNull(challenges, "Observable.create { emit\u2026\n\n            }\n        }");
    return challenges;
  }

  @Override
  public Koin getKoin() {
    return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
  }

  /**
   * Static accessors let the nested classes read the owning instance's private tag, scheduler and
   * logger.
   */
  public static final String access$getTAG$p(DsAuthTokenRepository $this) {
    return $this.tag;
  }

  public static final Scheduler access$getScheduler$p(DsAuthTokenRepository $this) {
    return $this.getScheduler();
  }

  public static final KeyValueListener access$getLogger$p(DsAuthTokenRepository $this) {
    return $this.getLogger();
  }

  /**
   * Only the scheduler uses a qualifier ("schedulerIO"). The logger and TokenRequestFactory use
   * unqualified bindings. Nothing is resolved until first access.
   */
  public DsAuthTokenRepository() {
    StringQualifier qualifier = QualifierKt.named("schedulerIO");
    Scope rootScope = this.getKoin().getScopeRegistry().getRootScope();
    this.scheduler$delegate = LazyKt.lazy(new DsAuthTokenRepository.SchedulerFactory(rootScope, qualifier, (Function0)null));
    rootScope = this.getKoin().getScopeRegistry().getRootScope();
    this.logger$delegate = LazyKt.lazy(new DsAuthTokenRepository.LoggerFactory(rootScope, (Qualifier)null, (Function0)null));
    rootScope = this.getKoin().getScopeRegistry().getRootScope();
    this.dsAuthUtils$delegate = LazyKt.lazy(new DsAuthTokenRepository.DsAuthUtilsFactory(rootScope, (Qualifier)null, (Function0)null));
  }

  static {
    // Property references in the order the getters index them: scheduler 0, logger 1,
    // TokenRequestFactory 2.
    KProperty[] properties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DsAuthTokenRepository.class), "scheduler", "getScheduler()Lio/reactivex/Scheduler;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DsAuthTokenRepository.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(DsAuthTokenRepository.class), "dsAuthUtils", "getDsAuthUtils()Lcom/pelvaro/authmanagerlite/authtoken/DSAuthUtils;"))};
    delegates = properties;
  }

  // Falls back to the network when the db holds no token and fallback is allowed.
  static final class DbTokenFallback implements Function {
    final boolean $networkFallback;
    final SecondaryTokenDataSourceContract $networkDataSourceSecondary;
    final RequestParamInternal $requestParamInternal;

    /**
     * Only an EmptyException with networkFallback true goes to the network. An EmptyException
     * without fallback becomes AMLException("No token in db"). Any other error, such as a failed
     * db read, is passed on unchanged, so the network is never tried for it even with fallback on.
     */
    public final ObservableSource handleDbError(Throwable error) {
      Intrinsics.checkParameterIsNotNull(error, "error");
      ObservableSource source;
      if (this.$networkFallback && error instanceof EmptyException) {
        source = this.$networkDataSourceSecondary.getToken(this.$requestParamInternal);
      } else {
        Throwable cause;
        if (error instanceof EmptyException) {
          cause = new AMLException("No token in db");
        } else {
          cause = error;
        }

        source = Observable.error(cause);
      }

      return source;
    }

    @Override
    public Object apply(Object o) {
      return handleDbError((Throwable)o);
    }

    DbTokenFallback(boolean networkFallback, SecondaryTokenDataSourceContract networkDataSourceSecondary, RequestParamInternal requestParamInternal) {
      this.$networkFallback = networkFallback;
      this.$networkDataSourceSecondary = networkDataSourceSecondary;
      this.$requestParamInternal = requestParamInternal;
    }
  }

  /**
   * Holds everything a challenge needs to become a token request; switchToChallenge maps each
   * emitted challenge through ChallengeRequestBuilder.
   */
  static final class ChallengeSwitchFunction extends Lambda implements Function1 {
    final DsAuthTokenRepository this$0;
    final TokenRequestParams $tokenRequest;
    final SecondaryTokenDataSourceContract $dbDataSourceSecondary;
    final SecondaryTokenDataSourceContract $networkDataSourceSecondary;
    final boolean $networkFallback;

    public final Observable switchToChallenge(Observable $receiver) {
      Intrinsics.checkParameterIsNotNull($receiver, "receiver$0");
      // switchMap unsubscribes from the previous challenge's token request when a new challenge
      // arrives, so only the latest challenge's tokens reach the caller.
      Observable tokens = $receiver.switchMap(new DsAuthTokenRepository.ChallengeRequestBuilder(this));
      Intrinsics.checkExpressionValueIsNotNull(tokens, "switchMap { challenge ->\u2026          )\n            }");
      return tokens;
    }

    @Override
    public Object invoke(Object o) {
      return switchToChallenge((Observable)o);
    }

    ChallengeSwitchFunction(DsAuthTokenRepository repository, TokenRequestParams tokenRequest, SecondaryTokenDataSourceContract dbDataSourceSecondary, SecondaryTokenDataSourceContract networkDataSourceSecondary, boolean networkFallback) {
      super(1);
      this.this$0 = repository;
      this.$tokenRequest = tokenRequest;
      this.$dbDataSourceSecondary = dbDataSourceSecondary;
      this.$networkDataSourceSecondary = networkDataSourceSecondary;
      this.$networkFallback = networkFallback;
    }
  }

  static final class ChallengeRequestBuilder implements Function {
    final DsAuthTokenRepository.ChallengeSwitchFunction $switchFuntion;

    /**
     * Rebuilds the request parameters from the original request's URL, store URL, user id and
     * prompt flag plus the emitted challenge. It then hands them to requestTokenForAuthChallenge
     * with the captured sources and fallback flag.
     */
    public final Observable fetchForChallenge(AuthChallenge challenge) {
      Intrinsics.checkParameterIsNotNull(challenge, "challenge");
      DsAuthTokenRepository.ChallengeSwitchFunction switchFunction = this.$switchFuntion;
      DsAuthTokenRepository repository = switchFunction.this$0;
      RequestParamInternal requestParams = new RequestParamInternal(switchFunction.$tokenRequest.getUrl(), this.$switchFuntion.$tokenRequest.getStoreUrl(), challenge, this.$switchFuntion.$tokenRequest.getUserId(), null, null, this.$switchFuntion.$tokenRequest.getShowAuthPrompt(), 48, null);
      DsAuthTokenRepository.ChallengeSwitchFunction current = this.$switchFuntion;
      return repository.requestTokenForAuthChallenge(requestParams, current.$dbDataSourceSecondary, current.$networkDataSourceSecondary, current.$networkFallback);
    }

    @Override
    public Object apply(Object o) {
      return fetchForChallenge((AuthChallenge)o);
    }

    ChallengeRequestBuilder(DsAuthTokenRepository.ChallengeSwitchFunction switchFunction) {
      this.$switchFuntion = switchFunction;
    }
  }

  // Turns HTTP failures into a result item; other errors pass through.
  static final class ThrowableMapper implements Function {
    public static final DsAuthTokenRepository.ThrowableMapper INSTANCE;

    /**
     * The HttpFailure carries the exception's response, request and body. After that single item
     * the Observable completes instead of ending in an error.
     */
    public final ObservableSource mapError(Throwable error) {
      Intrinsics.checkParameterIsNotNull(error, "error");
      ObservableSource source;
      if (error instanceof HttpException) {
        HttpException e = (HttpException)error;
        source = Observable.just(new TokenResult.HttpFailure(e.getResponse(), e.getRequest(), e.getBody()));
      } else {
        source = Observable.error(error);
      }

      return source;
    }

    @Override
    public Object apply(Object o) {
      return mapError((Throwable)o);
    }

    ThrowableMapper() {
    }

    static {
      // The mapper keeps no state, so this one shared instance serves every call.
      INSTANCE = new DsAuthTokenRepository.ThrowableMapper();
    }
  }

  // Without a challenge in the request, looks one up in the db and then on the network.
  static final class NetworkTokenFallback implements Function {
    final DsAuthTokenRepository this$0;
    final SecondaryTokenDataSourceContract $dbDataSourceSecondary;
    final TokenRequestParams $tokenRequest;
    final SecondaryTokenDataSourceContract $networkDataSourceSecondary;

    /**
     * The incoming error is not inspected: whatever made the header path fail, the db is asked for
     * a stored challenge, and a db failure moves on to DbErrorFallback. subscribeOn puts this
     * fallback chain on the injected scheduler.
     */
    public final Observable handleError(Throwable error) {
      Intrinsics.checkParameterIsNotNull(error, "error");
      return this.$dbDataSourceSecondary.resolveAuthChallenge(this.$tokenRequest).onErrorResumeNext(new DsAuthTokenRepository.NetworkTokenFallback.DbErrorFallback(this)).subscribeOn(DsAuthTokenRepository.access$getScheduler$p(this.this$0));
    }

    @Override
    public Object apply(Object o) {
      return handleError((Throwable)o);
    }

    NetworkTokenFallback(DsAuthTokenRepository repository, SecondaryTokenDataSourceContract dbDataSourceSecondary, TokenRequestParams tokenRequest, SecondaryTokenDataSourceContract networkDataSourceSecondary) {
      this.this$0 = repository;
      this.$dbDataSourceSecondary = dbDataSourceSecondary;
      this.$tokenRequest = tokenRequest;
      this.$networkDataSourceSecondary = networkDataSourceSecondary;
    }

    // Fetches the challenge from the network and stores it in the db.
    static final class DbErrorFallback implements Function {
      final DsAuthTokenRepository.NetworkTokenFallback this$0;

      /**
       * The db error is not inspected. The network is asked for the challenge, and each emitted
       * challenge is saved under the request URL's string form before it is passed downstream. A
       * network failure is not caught here, so it reaches ThrowableMapper in requestToken.
       */
      public final Observable fetchChallengeAfterDbError(Throwable dbError) {
        Intrinsics.checkParameterIsNotNull(dbError, "dbError");
        DsAuthTokenRepository.NetworkTokenFallback fallback = this.this$0;
        return fallback.$networkDataSourceSecondary.resolveAuthChallenge(fallback.$tokenRequest).doOnNext(new Consumer() {
          public final void storeChallenge(AuthChallenge authChallenge) {
            DsAuthTokenRepository.NetworkTokenFallback owner = DbErrorFallback.this.this$0;
            SecondaryTokenDataSourceContract dataSource = owner.$dbDataSourceSecondary;
            String url = owner.$tokenRequest.getUrl().toString();
            Intrinsics.checkExpressionValueIsNotNull(url, "tokenRequest.url.toString()");
            Intrinsics.checkExpressionValueIsNotNull(authChallenge, "authChallenge");
            // doOnNext runs this save before the challenge reaches switchMap, so the challenge is
            // stored before its token request starts.
            dataSource.saveAuthChallenge(new UrlChallengeParamInternal(url, authChallenge));
          }

          @Override
          public void accept(Object o) {
            storeChallenge((AuthChallenge)o);
          }
        });
      }

      @Override
      public Object apply(Object o) {
        return fetchChallengeAfterDbError((Throwable)o);
      }

      DbErrorFallback(DsAuthTokenRepository.NetworkTokenFallback fallback) {
        this.this$0 = fallback;
      }
    }
  }

  // Emits the auth challenge parsed from the request, or fails when there is none.
  static final class AuthChallengeSource implements ObservableOnSubscribe {
    final DsAuthTokenRepository this$0;
    final TokenRequestParams $tokenRequest;

    /**
     * Runs on each subscription. A missing header gives a null challenge, and a parsed challenge
     * that is not complete is treated the same way. Both end in EmptyException, which
     * resolveAuthChallenge2 turns into the db and network lookup.
     */
    @Override
    public final void subscribe(ObservableEmitter emitter) {
      Intrinsics.checkParameterIsNotNull(emitter, "emitter");

      try {
        String header = this.$tokenRequest.getAuthChallengeHeaderString();
        AuthChallenge authChallenge;
        if (header != null) {
          ChallengeParser parser = new ChallengeParser();
          String url = this.$tokenRequest.getUrl().toString();
          Intrinsics.checkExpressionValueIsNotNull(url, "tokenRequest.url.toString()");
          authChallenge = parser.parse(header, url);
        } else {
          authChallenge = null;
        }

        // A complete challenge is emitted once, and then the stream completes.
        if (authChallenge != null && authChallenge.isComplete()) {
          DsAuthTokenRepository.access$getLogger$p(this.this$0).onStarted(DsAuthTokenRepository.access$getTAG$p(this.this$0), "!@ Auth Challenge found from request params");
          emitter.onNext(authChallenge);
          emitter.onComplete();
        } else {
          DsAuthTokenRepository.access$getLogger$p(this.this$0).onStarted(DsAuthTokenRepository.access$getTAG$p(this.this$0), "!@ Could not find valid auth challenge from request params");
          emitter.onError(new EmptyException());
        }
      } catch (AMLException err) {
        DsAuthTokenRepository.access$getLogger$p(this.this$0).onFailed(DsAuthTokenRepository.access$getTAG$p(this.this$0), "!@ Error parsing auth challenge " + err);
        emitter.onError(err);
      }

    }

    AuthChallengeSource(DsAuthTokenRepository repository, TokenRequestParams tokenRequest) {
      this.this$0 = repository;
      this.$tokenRequest = tokenRequest;
    }
  }

  /**
   * Resolves the Scheduler under the qualifier it was given ("schedulerIO" from the constructor)
   * on first read.
   */
  public static final class SchedulerFactory extends Lambda implements Function0 {
    final Scope $this_inject;
    final Qualifier $qualifier;
    final Function0 $parameters;

    @Override
    public final Object invoke() {
      return this.$this_inject.get(Reflection.getOrCreateKotlinClass(Scheduler.class), this.$qualifier, this.$parameters);
    }

    public SchedulerFactory(Scope scope, Qualifier qualifier, Function0 parameters) {
      super(0);
      this.$this_inject = scope;
      this.$qualifier = qualifier;
      this.$parameters = parameters;
    }
  }

  /**
   * Resolves the unqualified KeyValueListener binding on first read; every log call in this class
   * goes through it.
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

  /**
   * Resolves the unqualified TokenRequestFactory binding on first read of its Lazy.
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
}
