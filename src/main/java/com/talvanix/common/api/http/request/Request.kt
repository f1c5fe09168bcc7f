/*
 * Holds an HTTP request and parses its query string or JSON body only when it is asked for.
 */
package com.talvanix.common.api.http.request

import io.ktor.http.Parameters
import io.ktor.http.parseQueryString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class Request(
    val method: Method = Method.GET,
    val path: String = "",
    val query: String = "",
    val headers: Map<String, List<String>> = emptyMap(),
    val body: ByteArray? = null
) {
    val queryParameters: Parameters by lazy { parseQueryString(query) }

    /**
     * A null body gives null; otherwise the bytes are read as UTF-8 text, and malformed JSON
     * throws.
     */
    inline fun <reified T> bodyAsJsonObject(): T? =
        body?.decodeToString()?.let { text ->
            Json.decodeFromString<T?>(text)
        }
}
