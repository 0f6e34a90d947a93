/*
 * Builds one HttpApi Retrofit service when constructed. The constructor takes Koin's root scope
 * and wraps a ClientProvider in a Kotlin Lazy. It then forces that Lazy at once to get a
 * ValueSupplier, and hands the client from its get() to Retrofit with Gson conversion and RxJava2
 * call adapters. The resulting service is stored and returned as-is by getService, so every caller
 * shares one service and one client.
 */
package app.network;

import app.di3.KoinPropertyHost;
import app.provider.ValueSupplier;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import okhttp3.OkHttpClient;

import org.koin.core.Koin;
import org.koin.core.scope.Scope;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit services over the OkHttpClient from a ValueSupplier found through Koin.
 */
public final class ApiClientFactory implements KoinPropertyHost {
    public ApiClientFactory(String baseUrl) {
        Intrinsics.checkParameterIsNotNull(baseUrl, "baseUrl");
        // The scope is resolved through getKoin(), so the Koin instance that KoinPropertyHelper
        // finds must already be started before this constructor runs.
        Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        this.httpClientLazy = LazyKt.lazy(new ClientProvider(rootScope, null, null));
        // Building the service here forces the Lazy during construction, so a missing
        // ValueSupplier definition in Koin surfaces as an exception from this constructor rather
        // than later.
        this.service = createService(getHttpClientProvider().get(), baseUrl, HttpApi.class);
    }

    public final HttpApi getService() {
        return this.service;
    }


    @Override
    public Koin getKoin() {
        return KoinPropertyHelper.resolveKoin(this);
    }

    private final <T> T createService(OkHttpClient client, String url, Class<T> clazz) {
        // Because every HttpApi method takes its address through @Url, relative URLs are resolved
        // against baseUrl, while an absolute URL replaces it. Retrofit's baseUrl throws on a
        // string that is not a valid HTTP or HTTPS URL.
        return new Retrofit
                .Builder()
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(url)
                .build()
                .create(clazz);
    }

    private final ValueSupplier getHttpClientProvider() {
        Lazy lazy = this.httpClientLazy;
        KProperty property = delegatedProperties[0];
        return (ValueSupplier) lazy.getValue();
    }

    static final KProperty[] delegatedProperties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ApiClientFactory.class),
            "httpClientProvider", "getHttpClientProvider()Lcom/pelvaro/authmanagerlite/network/contracts/IHttpClientProvider;"))};

    /**
     * Holds the ClientProvider-backed Lazy, which performs the Koin lookup only on its first
     * getValue.
     */
    private final Lazy httpClientLazy;
    private final HttpApi service;
}
