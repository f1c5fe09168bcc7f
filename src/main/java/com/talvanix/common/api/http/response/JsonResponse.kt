/*
 * Wraps a JSON string as a UTF-8 text response labelled application/json. Passing your own headers
 * replaces that default, so you must include Content-Type yourself.
 */
package com.talvanix.common.api.http.response

import com.talvanix.common.api.http.StatusCode
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders

class JsonResponse(
    body: String,
    status: StatusCode = StatusCode.OK,
    headers: Map<String, List<String>> = mapOf(
        HttpHeaders.ContentType to listOf(ContentType.Application.Json.toString())
    )
) : TextResponse(body, status, headers)
