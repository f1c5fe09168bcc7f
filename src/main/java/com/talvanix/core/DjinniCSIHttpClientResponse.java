/*
 * Holds an HTTP response's status, headers and body in final fields. The getters return the stored
 * map and array themselves, so changes made through them show up in this response.
 */
package com.talvanix.core;

import java.util.HashMap;

/**
 * Response to a DjinniCSIHttpClient request.
 */
public final class DjinniCSIHttpClientResponse {
    /**
     * HTTP status code
     */
    final short mStatusCode;

    /**
     * HTTP headers
     */
    final HashMap<String, String> mHeaders;

    /**
     * Data received
     */
    final byte[] mData;

    public DjinniCSIHttpClientResponse(
            short statusCode,
            HashMap<String, String> headers,
            byte[] data) {
        this.mStatusCode = statusCode;
        this.mHeaders = headers;
        this.mData = data;
    }

    public short getStatusCode() {
        return mStatusCode;
    }

    public HashMap<String, String> getHeaders() {
        return mHeaders;
    }

    public byte[] getData() {
        return mData;
    }

    @Override
    public String toString() {
        // mData prints as the array's type and identity hash, not as its bytes.
        return "DjinniCSIHttpClientResponse{" +
                "mStatusCode=" + mStatusCode +
                ",mHeaders=" + mHeaders +
                ",mData=" + mData +
                "}";
    }
}
