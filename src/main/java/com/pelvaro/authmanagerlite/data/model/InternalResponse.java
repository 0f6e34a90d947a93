package com.pelvaro.authmanagerlite.data.model;

import bg.e0_2;
import bg.f0_2;
import bg.u_2;

import dd.m_2;

/**
 * Pairs a status code with headers, the raw response and separate success and error bodies.
 */
public final class InternalResponse {
    private final int responseCode;
    private final u_2 headers;
    private final e0_2 rawResponse;
    private final f0_2 responseBody;
    private final f0_2 errorBody;

    /**
     * responseBody and errorBody are stored as given, so either may be null. equals and hashCode
     * tolerate that.
     */
    public InternalResponse(int responseCode, u_2 headers, e0_2 rawResponse, f0_2 responseBody, f0_2 errorBody) {
        m_2.g(headers, "headers");
        m_2.g(rawResponse, "rawResponse");
        this.responseCode = responseCode;
        this.headers = headers;
        this.rawResponse = rawResponse;
        this.responseBody = responseBody;
        this.errorBody = errorBody;
    }

    public final u_2 getHeaders() {
        return this.headers;
    }

    public final e0_2 getRawResponse() {
        return this.rawResponse;
    }

    public final f0_2 getResponseBody() {
        return this.responseBody;
    }

    public final f0_2 getErrorBody() {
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
                if (this.responseCode == response.responseCode && m_2.a(this.headers, response.headers) && m_2.a(this.rawResponse, response.rawResponse) && m_2.a(this.responseBody, response.responseBody) && m_2.a(this.errorBody, response.errorBody)) {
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
        // responseCode seeds the hash directly, so 200 starts the result at 200 * 31 = 6200 before
        // the headers are added.
        int result = this.responseCode * 31;
        result = (result + (this.headers != null ? this.headers.hashCode() : 0)) * 31;
        result = (result + (this.rawResponse != null ? this.rawResponse.hashCode() : 0)) * 31;
        result = (result + (this.responseBody != null ? this.responseBody.hashCode() : 0)) * 31;
        return result + (this.errorBody != null ? this.errorBody.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "InternalResponse(responseCode=" + this.responseCode + ", headers=" + this.headers + ", rawResponse=" + this.rawResponse + ", responseBody=" + this.responseBody + ", errorBody=" + this.errorBody + ")";
    }
}
