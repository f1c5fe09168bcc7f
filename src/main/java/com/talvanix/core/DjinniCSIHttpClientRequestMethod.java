package com.talvanix.core;

/**
 * Defines the HTTP method to use in a DjinniCSIHttpClient request.
 */
public enum DjinniCSIHttpClientRequestMethod {
    /**
     * HTTP GET
     */
    GET,

    /**
     * HTTP POST
     */
    POST,

    /**
     * HTTP PUT
     */
    PUT,

    /**
     * HTTP DELETE
     */
    DELETE,
}
