/*
 * Runs a local NanoHTTPD server that hands each request's method, URI, headers and body to
 * CustomWebviewClient.getResponse and sends the returned bytes back. The constructor can reuse the
 * port saved from an earlier run, and otherwise passes 0 so the system picks a free port.
 * start(context) should be used instead of the plain start, because it saves the bound port for
 * the next launch. ApiResponseWrapper adapts a core response and can swap in a replacement body.
 */
package com.talvanix.android.webview

import android.content.Context
import android.content.ContextWrapper
import com.talvanix.android.utils.logger
import com.talvanix.core.DjinniCSIApiResponse
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.HashMap

/**
 * When tryToUseLastPort is false or context is null, port 0 is passed, which asks the system for
 * any free port.
 */
class CoreHttpServer(tryToUseLastPort: Boolean, context: ContextWrapper?) : NanoHTTPD(if (tryToUseLastPort && context != null) getLastRandomServerPort(context) else 0) {

    /**
     * When mOverriddenResponse is set, data and totalBytes come from it, while mime type, headers
     * and status still come from the core response. For example, a 5-byte override reports
     * totalBytes 5 whatever count the core gave.
     */
    @Suppress("LocalVariableName")
    class ApiResponseWrapper(private val mResponse: DjinniCSIApiResponse, private val mOverriddenResponse: ByteArray? = null) {
        val data: ByteArray get() = mOverriddenResponse ?: mResponse.dataOut
        val mimeType: String get() = mResponse.mimeType
        val headers: HashMap<String, String> get() = mResponse.headers
        val statusCode: Int get() = mResponse.statusCode
        val totalBytes: Int get() = mOverriddenResponse?.size ?: mResponse.totalBytes
    }

    companion object {

        private const val PREFS_LAST_RANDOM_SERVER_PORT_KEY = "http-server-last-port"

        /**
         * Returns 0 when no port is stored or the read throws (for example, a non-int value under
         * the key), so the constructor falls back to a system-chosen port.
         */
        private fun getLastRandomServerPort(context: ContextWrapper): Int {

            val preferences = context.getSharedPreferences(PREFS_LAST_RANDOM_SERVER_PORT_KEY, Context.MODE_PRIVATE)
            var lastPort = 0

            preferences?.let {
                try {
                    lastPort = it.getInt(PREFS_LAST_RANDOM_SERVER_PORT_KEY, 0)
                } catch (exception: Exception) {
                    logger.w(exception) { "Failed to get the last server random port used - will use a random port instead" }
                }
            }
            return lastPort
        }

        private fun setLastRandomPort(port: Int, context: ContextWrapper) {

            try {
                val preferences = context.getSharedPreferences(PREFS_LAST_RANDOM_SERVER_PORT_KEY, Context.MODE_PRIVATE)
                preferences?.let {
                    // Writes only when the stored port differs, so a start on the same port makes
                    // no preference write; apply() persists asynchronously.
                    if (it.getInt(PREFS_LAST_RANDOM_SERVER_PORT_KEY, 0) != port) {
                        val editor = it.edit()
                        editor.putInt(PREFS_LAST_RANDOM_SERVER_PORT_KEY, port)
                        editor.apply()
                    }
                }
            } catch (exception: Exception) {
                logger.e(exception) { "Failed to set the last server random port used" }
            }
        }
    }

    @Throws(IOException::class)
    fun start(context: ContextWrapper) {
        // listeningPort is only known once the socket is bound, so the port is saved after
        // super.start() returns.
        super.start()

        // Store the port
        setLastRandomPort(this.listeningPort, context)
    }

    override fun serve(session: IHTTPSession): Response {
        var body = ByteArray(0)

        if (session.method == Method.POST || session.method == Method.PUT) {
            // The header is looked up in lower case, as NanoHTTPD stores header names; without it
            // no body is read.
            val size = session.headers["content-length"]?.toInt() ?: 0
            if (size > 0) {
                val output = ByteArrayOutputStream()
                try {
                    // Reads in chunks of at most 8192 bytes and never past the declared length.
                    // For example, size 20000 takes reads of 8192, 8192 and 3616 when each read
                    // fills its request.
                    val buffer = ByteArray(minOf(size, 8192))
                    var remaining = size
                    while (remaining > 0) {
                        val read = session.inputStream.read(buffer, 0, minOf(buffer.size, remaining))
                        // A negative result means end of stream; the shortfall is caught by the
                        // size check below.
                        if (read < 0) {
                            break
                        }
                        output.write(buffer, 0, read)
                        remaining -= read
                    }
                } catch (exception: Exception) {
                    // A read error keeps whatever bytes had arrived, so it also ends in the 400
                    // response below.
                    logger.e(exception) { "Failed to read request body" }
                }
                body = output.toByteArray()
                if (body.size < size) {
                    // The client went away before the whole body came: the request is not performed.
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Incomplete request body")
                }
            }
        }

        val response = CustomWebviewClient.getResponse(session.method.name, session.uri, HashMap(session.headers), body)
        // The status code is mapped through Status.lookup, and the length given is totalBytes,
        // which matches data even when an override replaced the body.
        return newFixedLengthResponse(Response.Status.lookup(response.statusCode), response.mimeType, ByteArrayInputStream(response.data), response.totalBytes.toLong()).apply {
            // NanoHTTPD sets the body's own length and type; the core's may predate an injected script.
            for ((key, value) in response.headers - listOf("Content-Type", "Content-Length")) {
                addHeader(key, value)
            }
        }
    }
}
