/*
 * Holds the result of one API request as returned by the native DjinniCSIApi.PerformRequest: a
 * byte count, the received data, the MIME type, the HTTP status code and the response headers,
 * each set once and read through a getter.
 */
package com.talvanix.core;

import java.util.HashMap;

/**
 * API response.
 */

public final class DjinniCSIApiResponse {
    /**
     * Number of total bytes downloaded
     */
    final int mTotalBytes;

    /**
     * Data received
     */
    final byte[] mDataOut;

    /**
     * MIME type
     */
    final String mMimeType;

    /**
     * HTTP status code
     */
    final int mStatusCode;

    /**
     * HTTP headers
     */
    final HashMap<String, String> mHeaders;

    /**
     * totalBytes is stored independently of dataOut, and nothing here checks that it equals
     * dataOut.length.
     */
    public DjinniCSIApiResponse(
            int totalBytes,
            byte[] dataOut,
            String mimeType,
            int statusCode,
            HashMap<String, String> headers) {
        this.mTotalBytes = totalBytes;
        // The data array and, below, the header map are kept by reference, so changes made through
        // the getters alter this response.
        this.mDataOut = dataOut;
        this.mMimeType = mimeType;
        this.mStatusCode = statusCode;
        this.mHeaders = headers;
    }

    public int getTotalBytes() {
        return mTotalBytes;
    }

    public byte[] getDataOut() {
        return mDataOut;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public HashMap<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public String toString() {
        // mDataOut prints as an array identity string, not its contents.
        return "DjinniCSIApiResponse{" +
                "mTotalBytes=" + mTotalBytes +
                ",mDataOut=" + mDataOut +
                ",mMimeType=" + mMimeType +
                ",mStatusCode=" + mStatusCode +
                ",mHeaders=" + mHeaders +
                "}";
    }
}
