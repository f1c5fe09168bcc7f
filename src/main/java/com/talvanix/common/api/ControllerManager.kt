package com.talvanix.common.api

import com.talvanix.common.api.controller.ApiController
import com.talvanix.common.api.http.request.Request
import com.talvanix.common.api.http.response.Response

class ControllerManager {
    private val apiControllers = mutableSetOf<ApiController>()
    private val controllers = mutableSetOf<RestController>()

    fun addApi(controllers: List<ApiController>) {
        // These are sets, so adding a controller a second time has no effect.
        controllers.forEach(apiControllers::add)
    }

    fun add(controllers: List<RestController>) {
        controllers.forEach(this.controllers::add)
    }

    /**
     * A path counts as an API call on a plain prefix match, so "/apix" matches too.
     */
    fun handle(request: Request): Response {
        // determine if this is an API call and switch ordering of the two collections.
        val collections = when (request.path.startsWith("/api")) {
            true -> listOf(apiControllers, controllers) // preferred: apiControllers, 2nd: controllers
            else -> listOf(controllers, apiControllers) // preferred: controllers, 2nd: apiControllers
        }

        // The second collection is asked only if no controller in the first one answers. Within a
        // set, controllers are asked in insertion order.
        return collections
            .asSequence()
            .mapNotNull {
                it.asSequence() // lazy: stops at the first controller that returns a response
                    .mapNotNull { c -> c.handle(request) }
                    .firstOrNull()
            }.firstOrNull() ?: Response.notImplemented
    }
}
