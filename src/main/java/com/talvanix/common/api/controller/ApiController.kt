/*
 * Base class for controllers under /api: it appends the subclass prefix to API_PREFIX and can
 * serialize any value into a JsonResponse.
 */
package com.talvanix.common.api.controller

import com.talvanix.common.api.RestController
import com.talvanix.common.api.http.response.JsonResponse
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

abstract class ApiController(
    pathPrefix: String = ""
) : RestController(API_PREFIX + pathPrefix) {
    /**
     * reified T lets encodeToString resolve T's serializer at the call site.
     */
    protected inline fun <reified T> jsonResponse(
        response: T
    ): JsonResponse = JsonResponse(Json.encodeToString(response))

    companion object {
        const val API_PREFIX = "/api"
    }
}
