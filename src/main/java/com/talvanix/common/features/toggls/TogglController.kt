/*
 * Serves the toggle feature over HTTP under "/toggls". GET "/all" lists every available toggle
 * with its key and title, and GET "" lists the keys of the selected ones. PUT and DELETE on
 * "/<key>" switch a toggle on or off. All reads and writes go through TogglService, and responses
 * are JSON encoded with kotlinx.serialization.
 */
package com.talvanix.common.features.toggls

import com.talvanix.common.api.controller.ApiController
import com.talvanix.common.api.http.request.Request
import com.talvanix.common.api.http.response.JsonResponse
import com.talvanix.common.api.http.response.Response
import com.talvanix.common.api.matcher.RequestMatcher
import com.talvanix.common.features.toggls.controller.GetTogglsAvailableResponse
import com.talvanix.common.features.toggls.controller.GetTogglsSelectedResponse
import com.talvanix.common.features.toggls.model.Toggl
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TogglController(
    private val service: TogglService
) : ApiController("/toggls") {

    /**
     * handlers is a getter, so the matcher map is built again on each access.
     */
    override val handlers: Map<RequestMatcher, (Request) -> Response> get() = mapOf(
        get("/all") to ::getTogglsAvailable,
        get("") to ::getTogglsSelected,
        put(regex("/.+")) to ::putToggl,
        delete(regex("/.+")) to ::deleteToggl
    )

    fun getTogglsAvailable(@Suppress("UNUSED_PARAMETER") ignored: Request) = JsonResponse(
        Json.encodeToString(GetTogglsAvailableResponse(
            toggls = service.getTogglsAvailable().map {
                GetTogglsAvailableResponse.Toggl(
                    name = it.key,
                    title = it.title
                )
            }
        ))
    )

    fun getTogglsSelected(@Suppress("UNUSED_PARAMETER") ignored: Request) = JsonResponse(
        Json.encodeToString(GetTogglsSelectedResponse(
            toggls = service.getTogglsSelected().map { toggl -> toggl.key }
        ))
    )

    fun putToggl(request: Request): Response {
        // The key is the last path segment, so "/toggls/dark" gives "dark". When withKey yields
        // null nothing is updated, but the reply is still no content.
        Toggl.withKey(request.path.split("/").last())?.let {
            service.updateToggl(it, true)
        }

        return Response.noContent
    }

    fun deleteToggl(request: Request): Response {
        // This uses the same key lookup as putToggl but stores false, and it also answers no
        // content.
        Toggl.withKey(request.path.split("/").last())?.let {
            service.updateToggl(it, false)
        }

        return Response.noContent
    }
}
