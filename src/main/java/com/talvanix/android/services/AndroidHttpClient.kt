/*
 * Adapts the core HTTP client to Android: each call logs the request and returns an
 * AndroidHttpClientTask as its control handle, with a null body normalized to an empty array in
 * both methods.
 */
package com.talvanix.android.services

import com.talvanix.android.utils.logger
import com.talvanix.core.DjinniCSIHttpClient
import com.talvanix.core.DjinniCSIHttpClientControl
import com.talvanix.core.DjinniCSIHttpClientProgress
import com.talvanix.core.DjinniCSIHttpClientRequestMethod

class AndroidHttpClient() : DjinniCSIHttpClient() {
    override fun request(method: DjinniCSIHttpClientRequestMethod, url: String, headers: HashMap<String, String>, body: ByteArray?, callback: DjinniCSIHttpClientProgress): DjinniCSIHttpClientControl {
        // Null and empty bodies end up identical, so the log suffix is skipped when bodySize is 0.
        val bytesBody = body ?: byteArrayOf()
        val bodySize = bytesBody.size
        logger.i { "Requesting download of URL: $url" + (if (bodySize > 0) " (body: $bodySize bytes)" else "") }
        // Passing null as the destination path is the only difference from requestFile's task.
        return AndroidHttpClientTask(method, url, headers, bytesBody, null, callback)
    }

    override fun requestFile(method: DjinniCSIHttpClientRequestMethod, url: String, headers: HashMap<String, String>, body: ByteArray?, destinationPath: String, callback: DjinniCSIHttpClientProgress): DjinniCSIHttpClientControl {
        val bytesBody = body ?: byteArrayOf()
        val bodySize = bytesBody.size
        // Same log line as request, plus the destination path.
        logger.i { "Requesting download of URL: $url" + " to path: $destinationPath" + (if (bodySize > 0) " (body: $bodySize bytes)" else "") }
        return AndroidHttpClientTask(method, url, headers, bytesBody, destinationPath, callback)
    }
}
