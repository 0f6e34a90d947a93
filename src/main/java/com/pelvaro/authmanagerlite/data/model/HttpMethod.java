package com.pelvaro.authmanagerlite.data.model;

// Define the possible HTTP methods
public enum HttpMethod {
    /**
     * Declaration order fixes ordinal(), so reordering these constants changes ordinal values.
     */
    GET,
    POST,
    HEAD,
    PUT,
    DELETE,
    OPTIONS,
    PATCH
}
