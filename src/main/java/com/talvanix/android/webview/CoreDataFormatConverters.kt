/*
 * Converts between the app's HTTP types and the Djinni core types. A Response becomes a
 * DjinniCSIApiResponse, the two request-method enums map to each other, and method strings are
 * parsed into or printed from the enums. Parsing a string is the one lossy step, since it falls
 * back to GET for anything it does not recognise.
 */
package com.talvanix.android.webview

import com.talvanix.android.utils.logger
import com.talvanix.common.api.http.request.Method
import com.talvanix.common.api.http.response.Response
import com.talvanix.core.DjinniCSIApiRequestMethod
import com.talvanix.core.DjinniCSIApiResponse
import com.talvanix.core.DjinniCSIHttpClientRequestMethod

/**
 * A missing body becomes an empty array with size 0. Each header keeps only its first value, so
 * ["a", "b"] under Set-Cookie becomes "a", and a name with no values maps to "". mime is "" when
 * there is no Content-Type entry.
 */
fun Response.Companion.toDjinniCSIApiResponse(response: Response): DjinniCSIApiResponse {
    val body = response.body ?: byteArrayOf()
    val size = response.body?.size ?: 0
    val mime = response.headers["Content-Type"]?.firstOrNull() ?: ""
    val code = response.status.value
    val headers = HashMap<String, String>().apply {
        putAll(response.headers.map { it.key to (it.value.firstOrNull() ?: "") }.toMap())
    }

    return DjinniCSIApiResponse(size, body, mime, code, headers)
}

/**
 * The mapping is one-to-one, and the exhaustive when stops compiling if the enum gains a value.
 */
fun DjinniCSIApiRequestMethod.toRequestMethod() = when (this) {
    DjinniCSIApiRequestMethod.GET -> Method.GET
    DjinniCSIApiRequestMethod.POST -> Method.POST
    DjinniCSIApiRequestMethod.PUT -> Method.PUT
    DjinniCSIApiRequestMethod.DELETE -> Method.DELETE
}

/**
 * Matching ignores case, so "post" gives POST. null or an unlisted name such as "PATCH" is logged
 * and becomes GET instead of failing.
 */
fun String?.toDjinniCSIApiRequestMethod() = when (this?.uppercase()) {
    "GET" -> DjinniCSIApiRequestMethod.GET
    "POST" -> DjinniCSIApiRequestMethod.POST
    "PUT" -> DjinniCSIApiRequestMethod.PUT
    "DELETE" -> DjinniCSIApiRequestMethod.DELETE
    else -> {
        logger.e { "Unsupported HTTP method: $this" }
        DjinniCSIApiRequestMethod.GET
    }
}

/**
 * Returns the uppercase name, which toDjinniCSIApiRequestMethod parses back to the same method.
 */
fun DjinniCSIHttpClientRequestMethod.asString() = when (this) {
    DjinniCSIHttpClientRequestMethod.POST -> "POST"
    DjinniCSIHttpClientRequestMethod.GET -> "GET"
    DjinniCSIHttpClientRequestMethod.PUT -> "PUT"
    DjinniCSIHttpClientRequestMethod.DELETE -> "DELETE"
}
