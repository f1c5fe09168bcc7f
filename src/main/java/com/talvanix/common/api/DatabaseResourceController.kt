/*
 * Serves stored content for GET requests by looking up the request path, minus a fixed prefix, in
 * an engine table and returning the first matching row's content as the body. Subclasses inherit
 * the GET handler map and can override getResource to use another data source through the
 * protected overload. Paths starting with /api get a not-implemented response rather than reaching
 * the handlers. The content type comes from the path's file extension. A missing row gives 404,
 * and a null query result throws a 500 ControllerException.
 */
package com.talvanix.common.api

import com.talvanix.common.api.http.StatusCode
import com.talvanix.common.api.http.request.Method
import com.talvanix.common.api.http.request.Request
import com.talvanix.common.api.http.response.BaseResponse
import com.talvanix.common.api.http.response.Response
import com.talvanix.common.api.matcher.ByMethod
import com.talvanix.common.api.matcher.RequestMatcher
import com.talvanix.common.data.DataSource
import com.talvanix.common.legacy.LegacyDatabaseManager
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.defaultForFilePath

abstract class DatabaseResourceController(
    protected val dataSource: DataSource,
    private val filterPathPrefix: String
) : RestController() {
    /**
     * A getter, so a new map is built on every access.
     */
    override val handlers: Map<RequestMatcher, (Request) -> Response> get() = mapOf(
        ByMethod(Method.GET) to this::getResource
    )

    /**
     * Returns a response, not null, so ControllerManager stops searching here for /api paths
     * instead of trying later controllers.
     */
    override fun handle(request: Request): Response? =
        when (request.path.startsWith("/api")) {
            true -> Response.notImplemented // api is not handled by this class
            else -> super.handle(request)
        }

    open fun getResource(request: Request): Response = getResource(request, dataSource)

    protected fun getResource(request: Request, ds: DataSource): Response {
        // The prefix is removed by length only and is never compared with the path. For example,
        // prefix "/static" with "/static/a.png" gives "/a.png", and a shorter path gives "".
        val path = when (filterPathPrefix.isEmpty()) {
            true -> request.path
            else -> request.path.drop(filterPathPrefix.length)
        }

        // Both sides are lowercased, so /Logo.PNG and /logo.png match the same row.
        val result = ds.dbManager.executeQuery(
            ds.locator,
            "SELECT content FROM engine WHERE lower(path) = lower(?)",
            listOf(LegacyDatabaseManager.Field(path))
        )

        return result?.rows?.let {
            when {
                it.isEmpty() -> {
                    BaseResponse(
                        status = StatusCode.notFound
                    )
                }

                else -> {
                    // only the first row is used
                    val row = it.first()
                    val headers = mutableMapOf<String, List<String>>()

                    // Throws NullPointerException if the result lacks a content column.
                    val contentField = row.valuesByColumn["content"]!!
                    val content = contentField.getBinary(null)

                    if (content != null) {
                        headers[HttpHeaders.ContentLength] = listOf(content.size.toString())
                    }

                    // For example, /a.png gives image/png; type and subtype are joined by hand, so
                    // any parameters are dropped.
                    val contentType = ContentType.defaultForFilePath(path)
                    headers[HttpHeaders.ContentType] =
                        listOf("${contentType.contentType}/${contentType.contentSubtype}")

                    BaseResponse(
                        status = StatusCode.OK,
                        headers = headers,
                        body = content
                    )
                }
            }
        } ?: ControllerResponder.throwInternalServerError("Error accessing database")
    }
}
