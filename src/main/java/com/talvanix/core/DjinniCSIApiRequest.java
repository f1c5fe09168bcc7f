/*
 * Holds one HTTP request (method, URL, header map and body bytes) as the argument to the native
 * DjinniCSIApi.PerformRequest; its fields are final but not deep copies.
 */
package com.talvanix.core;

import java.util.HashMap;

/**
 * API request.
 */
public final class DjinniCSIApiRequest {
    /**
     * HTTP method
     */
    final DjinniCSIApiRequestMethod mMethod;

    /**
     * HTTP URL
     */
    final String mUrl;

    /**
     * HTTP headers
     */
    final HashMap<String, String> mHeaders;

    /**
     * Request body
     */
    final byte[] mBody;

    public DjinniCSIApiRequest(
            DjinniCSIApiRequestMethod method,
            String url,
            HashMap<String, String> headers,
            byte[] body) {
        this.mMethod = method;
        this.mUrl = url;
        // The header map and body array are kept by reference, so later changes by the caller, or
        // through getHeaders and getBody, show up in this request.
        this.mHeaders = headers;
        this.mBody = body;
    }

    public DjinniCSIApiRequestMethod getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    public HashMap<String, String> getHeaders() {
        return mHeaders;
    }

    public byte[] getBody() {
        return mBody;
    }

    @Override
    public String toString() {
        // The body prints as an array identity string (type and hash), not its bytes.
        return "DjinniCSIApiRequest{" +
                "mMethod=" + mMethod +
                ",mUrl=" + mUrl +
                ",mHeaders=" + mHeaders +
                ",mBody=" + mBody +
                "}";
    }
}
