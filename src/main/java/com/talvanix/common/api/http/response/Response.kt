/*
 * Defines what every response exposes, and supplies shared status-only responses plus a helper
 * that swaps a body while correcting Content-Length. The helper always returns a plain
 * BaseResponse, so the subclass of the original response is not kept.
 */
package com.talvanix.common.api.http.response

import com.talvanix.common.api.http.StatusCode
import io.ktor.http.HttpHeaders

/**
 * Base interface for all Responses
 */
interface Response {
    /**
     * The final http status code of the response.
     */
    val status : StatusCode

    /**
     * A map of custom headers.
     */
    val headers: Map<String, List<String>>

    /**
     * the raw body of the response as a byte array
     */
    val body: ByteArray?

    companion object {
        // Shared instances with no headers and no body.
        val OK = ResponseWithStatus(StatusCode.OK)
        val notImplemented = ResponseWithStatus(StatusCode.notImplemented)
        val noContent = ResponseWithStatus(StatusCode.NoContent)

        fun withBody(original: Response, body: ByteArray?) =
            if(original.headers.containsKey(HttpHeaders.ContentLength)) {
                // Both sides treat a null body or a missing value as 0. On a mismatch the value is
                // rewritten rather than removed: a header of 10 with a null body becomes 0.
                if(original.headers[HttpHeaders.ContentLength]?.firstOrNull()?.toInt() ?: 0 == body?.size ?: 0) BaseResponse(
                    original.status,
                    original.headers,
                    body
                )
                else BaseResponse(
                        original.status,
                        original.headers.toMutableMap().also { map ->
                            map[HttpHeaders.ContentLength] = listOf((body?.size ?: 0).toString())
                        },
                        body
                    )
            } else BaseResponse(
                    original.status,
                    original.headers,
                    body
                )

        // Equality and hashing depend only on status, since headers are always empty and the body
        // is always null.
        data class ResponseWithStatus(override val status: StatusCode = StatusCode.OK): Response {
            override val headers: Map<String, List<String>>
                get() = emptyMap()
            override val body: ByteArray?
                get() = null
        }
    }
}
