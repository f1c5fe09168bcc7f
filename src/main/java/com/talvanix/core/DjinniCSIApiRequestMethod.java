package com.talvanix.core;

/**
 * Defines the HTTP method to use in an API call.
 */
public enum DjinniCSIApiRequestMethod {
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
