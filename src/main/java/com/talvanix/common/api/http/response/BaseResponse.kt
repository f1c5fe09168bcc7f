/*
 * Builds responses whose Content-Length header follows the body size, and swaps in a new body
 * while keeping that header consistent.
 */
package com.talvanix.common.api.http.response

import com.talvanix.common.api.http.StatusCode
import io.ktor.http.HttpHeaders

/**
 * A base response with status, headers and body; adds a Content-Length header when a body is given
 */
open class BaseResponse(
    override val status: StatusCode = StatusCode.OK,
    headers: Map<String, List<String>> = emptyMap(),
    final override val body: ByteArray? = null,
) : Response {
    /**
     * A Content-Length given by the caller is kept even if it is wrong; otherwise a 5-byte body
     * adds Content-Length 5, and a null body adds nothing.
     */
    override val headers = if(body == null || headers.containsKey(HttpHeaders.ContentLength))
        headers else headers.toMap() + (HttpHeaders.ContentLength to listOf(body.size.toString()))

    val mimeType: String? by lazy { headers[HttpHeaders.ContentType]?.firstOrNull() }

    fun withBody(newBody: ByteArray?): BaseResponse {
        val contentLength = headers[HttpHeaders.ContentLength]?.firstOrNull()?.toInt()
        // A missing or matching length reuses the headers. Otherwise the length is rewritten: a
        // header of 5 with an 8-byte body becomes 8, and a null body removes the header. A
        // non-numeric header makes toInt throw.
        return if(contentLength == null || contentLength == newBody?.size ?: 0)
            BaseResponse(status, headers, newBody)
        else
            BaseResponse(status, headers.toMutableMap().also { map ->
                if(newBody == null) map.remove(HttpHeaders.ContentLength)
                else map.put(HttpHeaders.ContentLength, listOf(newBody.size.toString()))
            }, newBody)
    }
}
