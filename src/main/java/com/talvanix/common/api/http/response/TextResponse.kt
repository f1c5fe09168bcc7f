/*
 * Encodes the string as UTF-8 bytes for the body, so Content-Length counts bytes, not characters:
 * "é" gives 2.
 */
package com.talvanix.common.api.http.response

import com.talvanix.common.api.http.StatusCode
import io.ktor.utils.io.charsets.encodeToByteArray

open class TextResponse(
    body: String,
    status: StatusCode = StatusCode.OK,
    headers: Map<String, List<String>> = emptyMap(),
) : BaseResponse(status, headers, Charsets.UTF_8.newEncoder().encodeToByteArray(body, 0, body.length))
