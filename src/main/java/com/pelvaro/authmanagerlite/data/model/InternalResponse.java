/*
 * Bundles the result of one HTTP exchange made with OkHttp: the status code, the headers, the raw
 * Response and two optional bodies. Only headers and rawResponse are rejected when null;
 * responseBody and errorBody may each be null, and nothing here ties either body to the status
 * code. All fields are final and exposed through getters, and equals, hashCode and toString cover
 * all five.
 */
package com.pelvaro.authmanagerlite.data.model;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Headers;

import kotlin.jvm.internal.Intrinsics;

public final class InternalResponse {
    private final int responseCode;
    private final Headers headers;
    private final Response rawResponse;
    private final ResponseBody responseBody;
    private final ResponseBody errorBody;

    public InternalResponse(int responseCode, Headers headers, Response rawResponse, ResponseBody responseBody, ResponseBody errorBody) {
        Intrinsics.checkParameterIsNotNull(headers, "headers");
        Intrinsics.checkParameterIsNotNull(rawResponse, "rawResponse");
        this.responseCode = responseCode;
        this.headers = headers;
        this.rawResponse = rawResponse;
        this.responseBody = responseBody;
        this.errorBody = errorBody;
    }

    public final Headers getHeaders() {
        return this.headers;
    }

    public final Response getRawResponse() {
        return this.rawResponse;
    }

    public final ResponseBody getResponseBody() {
        return this.responseBody;
    }

    public final ResponseBody getErrorBody() {
        return this.errorBody;
    }

    public final int getResponseCode() {
        return this.responseCode;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof InternalResponse) {
                InternalResponse response = (InternalResponse) other;
                // Equal only if the codes match and every reference field is equal by its own
                // equals; two null bodies count as equal.
                if (this.responseCode == response.responseCode && Intrinsics.areEqual(this.headers, response.headers) && Intrinsics.areEqual(this.rawResponse, response.rawResponse) && Intrinsics.areEqual(this.responseBody, response.responseBody) && Intrinsics.areEqual(this.errorBody, response.errorBody)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Starts from the status code itself, then folds in each field with multiplier 31; a null
        // body adds 0.
        int result = this.responseCode * 31;
        result = (result + (this.headers != null ? this.headers.hashCode() : 0)) * 31;
        result = (result + (this.rawResponse != null ? this.rawResponse.hashCode() : 0)) * 31;
        result = (result + (this.responseBody != null ? this.responseBody.hashCode() : 0)) * 31;
        return result + (this.errorBody != null ? this.errorBody.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Prints every field through its own toString, including the raw response and both bodies.
        return "InternalResponse(responseCode=" + this.responseCode + ", headers=" + this.headers + ", rawResponse=" + this.rawResponse + ", responseBody=" + this.responseBody + ", errorBody=" + this.errorBody + ")";
    }
}
