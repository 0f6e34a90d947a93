/*
 * Declares a Retrofit interface with one method per HTTP verb. Each method takes its target
 * address through @Url instead of a path in the annotation, so callers pick the endpoint per call.
 * HttpApiDefaults supplies static helpers in the shape of Kotlin default-argument bridges. An int
 * bit mask says which trailing arguments to replace with empty maps or an empty body, and then the
 * helper calls the matching interface method.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.RequestBody;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.HeaderMap;
import retrofit2.http.OPTIONS;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Each verb takes a URL and two string maps (headers, query). Post, put and patch also take a body.
 */
public interface HttpApi {
    @GET
    Call<ResponseBody> getRequest(@Url String str, @HeaderMap Map<String, String> map, @QueryMap Map<String, String> map2);

    /**
     * Retrofit requires HEAD methods to declare Void as their response type, since a HEAD response
     * carries no body.
     */
    @HEAD
    Call<Void> headRequest(@Url String str, @HeaderMap Map<String, String> map, @QueryMap Map<String, String> map2);

    @POST
    Call<ResponseBody> postRequest(
            @Url String str, @HeaderMap Map<String, String> map,
            @QueryMap Map<String, String> map2, @Body RequestBody requestBody);

    @PUT
    Call<ResponseBody> putRequest(
            @Url String str, @HeaderMap Map<String, String> map,
            @QueryMap Map<String, String> map2, @Body RequestBody requestBody);

    @PATCH
    Call<ResponseBody> patchRequest(
            @Url String str, @HeaderMap Map<String, String> map,
            @QueryMap Map<String, String> map2, @Body RequestBody requestBody);

    /**
     * DELETE and OPTIONS take no body here, so their default helpers only fill in the two maps.
     */
    @DELETE
    Call<ResponseBody> deleteRequest(
            @Url String str, @HeaderMap Map<String, String> map,
            @QueryMap Map<String, String> map2);

    @OPTIONS
    Call<ResponseBody> optionsRequest(
            @Url String str, @HeaderMap Map<String, String> map,
            @QueryMap Map<String, String> map2);

    /**
     * Holds the default-argument helpers. In the mask i, bit value 2 selects headers, 4 selects
     * the query map and 8 selects the body. The URL has no default, so bit 1 is never tested.
     */
    abstract class HttpApiDefaults {
        public static Call postRequest(
                final HttpApi legacyHttpApi,
                String url,
                Map<String, String> map,
                Map<String, String> map2,
                RequestBody requestBody,
                int i,
                Object obj) {
            // A non-null trailing object marks a super call, which these helpers do not support.
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: postRequest");
            }
            // Example: i = 6 replaces both maps with fresh empty HashMaps but keeps the caller's
            // body. i = 8 replaces only the body.
            if ((i & 2) != 0) {
                map = new HashMap<>();
            }
            if ((i & 4) != 0) {
                map2 = new HashMap<>();
            }
            if ((i & 8) != 0) {
                // A zero-length body with a null media type sends an empty POST with no
                // Content-Type.
                requestBody = RequestBody.create(null, new byte[0]);
                Intrinsics.checkExpressionValueIsNotNull(requestBody, "RequestBody.create(null, ByteArray(0))");
            }
            return legacyHttpApi.postRequest(url, map, map2, requestBody);
        }

        /**
         * Applies the same mask rules as postRequest, with an empty body under bit 8.
         */
        public static Call putRequest(
                final HttpApi legacyHttpApi,
                String url,
                Map<String, String> map,
                Map<String, String> map2,
                RequestBody requestBody,
                int i,
                Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: putRequest");
            }
            if ((i & 2) != 0) {
                map = new HashMap<>();
            }
            if ((i & 4) != 0) {
                map2 = new HashMap<>();
            }
            if ((i & 8) != 0) {
                requestBody = RequestBody.create(null, new byte[0]);
                Intrinsics.checkExpressionValueIsNotNull(requestBody, "RequestBody.create(null, ByteArray(0))");
            }
            return legacyHttpApi.putRequest(url, map, map2, requestBody);
        }

        /**
         * Uses the same mask layout as postRequest and putRequest.
         */
        public static Call patchRequest(
                final HttpApi legacyHttpApi,
                String endpoint,
                Map<String, String> headers,
                Map<String, String> queries,
                RequestBody requestBody,
                int i,
                Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: patchRequest");
            }
            if ((i & 2) != 0) {
                headers = new HashMap<>();
            }
            if ((i & 4) != 0) {
                queries = new HashMap<>();
            }
            if ((i & 8) != 0) {
                requestBody = RequestBody.create(null, new byte[0]);
                Intrinsics.checkExpressionValueIsNotNull(requestBody, "RequestBody.create(null, ByteArray(0))");
            }
            return legacyHttpApi.patchRequest(endpoint, headers, queries, requestBody);
        }

        /**
         * Only bits 2 and 4 matter, since there is no body argument.
         */
        public static Call deleteRequest(
                final HttpApi legacyHttpApi,
                String url,
                Map<String, String> map,
                Map<String, String> map2,
                int i,
                Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteRequest");
            }
            if ((i & 2) != 0) {
                map = new HashMap<>();
            }
            if ((i & 4) != 0) {
                map2 = new HashMap<>();
            }
            return legacyHttpApi.deleteRequest(url, map, map2);
        }

        /**
         * Mirrors deleteRequest: bits 2 and 4 default the headers and the query map.
         */
        public static Call optionsRequest(
                final HttpApi api,
                String url,
                Map<String, String> headers,
                Map<String, String> queryParams,
                int i,
                Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: optionsRequest");
            }
            if ((i & 2) != 0) {
                headers = new HashMap<>();
            }
            if ((i & 4) != 0) {
                queryParams = new HashMap<>();
            }
            return api.optionsRequest(url, headers, queryParams);
        }
    }
}
