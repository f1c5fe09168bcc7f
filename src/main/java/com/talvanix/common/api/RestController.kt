/*
 * Routes a request to the first registered handler whose matcher accepts it and logs the request
 * and response at debug level. Subclasses supply the handlers map and build its keys with the
 * get/post/put/delete helpers, which put the controller's prefix in front of plain paths. handle
 * returns null when the path lacks the prefix or no matcher fits. A ControllerException thrown by
 * a handler becomes a response with its status and its message as the body.
 */
package com.talvanix.common.api

import com.talvanix.common.api.http.request.Method
import com.talvanix.common.api.http.request.Request
import com.talvanix.common.api.http.response.BaseResponse
import com.talvanix.common.api.http.response.Response
import com.talvanix.common.api.matcher.ByMethodAndPath
import com.talvanix.common.api.matcher.ByMethodAndRegex
import com.talvanix.common.api.matcher.RequestMatcher
import com.talvanix.common.utils.logger
import io.ktor.utils.io.charsets.encodeToByteArray

abstract class RestController(
    val pathPrefix: String = ""
) {
    open fun handle(request: Request): Response? {
        // This is a quick check before scanning the matchers; with the default empty prefix, every
        // path passes.
        if (!request.path.startsWith(pathPrefix)) return null

        // The map's iteration order decides which handler wins when several matchers accept a
        // request; mapOf keeps insertion order.
        val matchedHandlerEntry = handlers.entries.firstOrNull { it.key.matches(request) }

        val response: Response? = matchedHandlerEntry?.let { (_, handler) ->
            logger.d {
                // This removes "function " from the handler's string form and keeps the text
                // before the first space.
                val humanReadableHandlerName = handler
                    .toString()
                    .humanFriendlyHandlerName()
                val headers = request
                    .headers
                    .printableHeaders()
                val controllerName = this::class.simpleName
                "${request.method.name} ${request.path} @ $controllerName::$humanReadableHandlerName\n$headers"
            }
            try {
                handler.invoke(request)
            } catch (e: ControllerResponder.ControllerException) {
                // Only ControllerException is turned into a response; any other exception
                // propagates out of handle.
                logger.e(e) { "${request.method.name} ${request.path} failed: ${e.message.orEmpty()}" }
                BaseResponse(
                    status = e.status,
                    body = e.message?.let { Charsets.UTF_8.newEncoder().encodeToByteArray(it, 0, it.length) }
                )
            }
        }

        response?.also { r ->
            logger.d {
                "${r.status} ${request.path}\n${r.headers.printableHeaders()}"
            }
        }

        return response
    }

    protected abstract val handlers: Map<RequestMatcher, (Request) -> Response>

    fun get(path: String): ByMethodAndPath = ByMethodAndPath(Method.GET, pathPrefix + path)
    /**
     * The Regex overloads use the pattern as given, without the prefix; build it with regex() to
     * include the prefix.
     */
    fun get(regex: Regex): ByMethodAndRegex = ByMethodAndRegex(Method.GET, regex)
    fun post(path: String): ByMethodAndPath = ByMethodAndPath(Method.POST, pathPrefix + path)
    fun post(regex: Regex): ByMethodAndRegex = ByMethodAndRegex(Method.POST, regex)
    fun put(path: String): ByMethodAndPath = ByMethodAndPath(Method.PUT, pathPrefix + path)
    fun put(regex: Regex): ByMethodAndRegex = ByMethodAndRegex(Method.PUT, regex)
    fun delete(path: String): ByMethodAndPath = ByMethodAndPath(Method.DELETE, pathPrefix + path)
    fun delete(regex: Regex): ByMethodAndRegex = ByMethodAndRegex(Method.DELETE, regex)
    /**
     * For example, prefix "/api/x" and pattern "/(\d+)" give ^/api/x/(\d+)$, anchored at both
     * ends.
     */
    fun regex(pattern: String): Regex = Regex("^$pathPrefix$pattern$")

    /**
     * Each value gets its own "> name: value" line, so a header with two values prints two lines.
     */
    private fun Map<String, List<String>>.printableHeaders(): String = map { it.value.map { v -> "> ${it.key}: $v" } }.flatten().joinToString("\n")

    companion object {
        private fun String.humanFriendlyHandlerName(): String? = replace("function ", "").split(" ").firstOrNull()
    }
}
