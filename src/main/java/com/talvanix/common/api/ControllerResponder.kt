/*
 * Builds and throws ControllerException, a runtime exception tagged with an HTTP status, an
 * optional message and an optional numeric code. The get functions return a fresh exception so a
 * caller can throw it later or pass it on. The throw functions return Nothing, so they can end any
 * expression, such as an elvis branch. redirect is the only function here that builds a response
 * instead of an exception.
 */
package com.talvanix.common.api

import com.talvanix.common.api.http.StatusCode
import com.talvanix.common.api.http.response.BaseResponse
import io.ktor.http.HttpHeaders

object ControllerResponder {
    class ControllerException(
        val status: StatusCode,
        message: String = "",
        val code: Int? = null
    ) : RuntimeException(message)

    /**
     * A getter rather than a stored value, so each access creates a new exception with its own
     * stack trace.
     */
    private val notFound: ControllerException
        get() = ControllerException(StatusCode.notFound)

    fun throwNotFound(): Nothing = throw notFound

    fun getNotFound(message: String): ControllerException = ControllerException(StatusCode.notFound, message)

    fun throwNotFound(message: String): Nothing = throw getNotFound(message)

    fun throwUnAuthorized(message: String): Nothing =
        throw ControllerException(StatusCode.unauthorized, message)

    fun getForbidden(message: String = "Not authorized to access resource"): ControllerException =
        ControllerException(StatusCode.forbidden, message)

    fun throwForbidden(message: String): Nothing = throw getForbidden(message)

    fun getBadRequest(message: String): ControllerException =
        ControllerException(StatusCode.badRequest, message)

    fun throwBadRequest(message: String): Nothing = throw getBadRequest(message)

    fun getInternalServerError(message: String): ControllerException =
        ControllerException(StatusCode.internalServerError, message)

    fun throwInternalServerError(message: String): Nothing = throw getInternalServerError(message)

    private val notImplemented: ControllerException
        get() = ControllerException(StatusCode.notImplemented)

    fun throwNotImplemented(): Nothing = throw notImplemented

    /**
     * The only function that sets code; every other builder leaves it null.
     */
    fun throwCustom(message: String, status: StatusCode, code: Int?): Nothing =
        throw ControllerException(status, message, code)

    /**
     * Builds a redirect response to [location]; the status code defaults to 302 Found.
     */
    fun redirect(location: String, statusCode: StatusCode = StatusCode.found): BaseResponse =
        BaseResponse(
            status = statusCode,
            headers = mapOf(HttpHeaders.Location to listOf(location))
        )
}
