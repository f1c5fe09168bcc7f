package com.talvanix.core;

import java.util.HashMap;

/**
 * HTTP client interface.
 */
public abstract class DjinniCSIHttpClient {
    /**
     * Perform a generic request.
     *
     * @param method request's HTTP request type.
     * @param url full URL in the request.
     * @param headers list of key to value HTTP headers in the request.
     * @param body The body to send to server
     * @param progress progress callback
     *
     * @return DjinniCSIHttpClientControl instance to allow
     * resuming, cancelling, etc.
     */
    abstract public DjinniCSIHttpClientControl request(
            DjinniCSIHttpClientRequestMethod method,
            String url,
            HashMap<String, String> headers,
            byte[] body,
            DjinniCSIHttpClientProgress progress);

    /**
     * Perform a generic HTTP request that streams the response to a file.
     *
     * @param method HTTP request type.
     * @param url full URL in the request.
     * @param headers list of key to value HTTP headers in the request.
     * @param body The body of the request.
     * @param localPath the path to write the received content to.
     * @param progress progress callback
     * @return DjinniCSIHttpClientControl instance to allow
     * resuming, cancelling, etc.
     */
    abstract public DjinniCSIHttpClientControl requestFile(
            DjinniCSIHttpClientRequestMethod method,
            String url,
            HashMap<String, String> headers,
            byte[] body,
            String localPath,
            DjinniCSIHttpClientProgress progress);
}
