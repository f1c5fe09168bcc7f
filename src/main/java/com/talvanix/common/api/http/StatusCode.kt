/*
 * Wraps an HTTP status number in a value type and names common codes as shared constants; equality
 * compares only the number, so StatusCode(404) equals notFound.
 */
package com.talvanix.common.api.http

/**
 * An HTTP status code; two instances with the same value are equal.
 */
data class StatusCode(val value: Int) {
    companion object {
        val OK = StatusCode(200)
        val NoContent = StatusCode(204)
        val found = StatusCode(302)
        val badRequest = StatusCode(400)
        val unauthorized = StatusCode(401)
        val forbidden = StatusCode(403)
        val notFound = StatusCode(404)
        val internalServerError = StatusCode(500)
        val notImplemented = StatusCode(501)
    }
}
