/*
 * Maps a GET request for /update/install to a handler that starts installing the pending frontend
 * update on a background dispatcher and replies OK without waiting for it.
 */
package com.talvanix.common.features.frontend

import com.talvanix.common.api.controller.ApiController
import com.talvanix.common.api.http.request.Request
import com.talvanix.common.api.http.response.Response
import com.talvanix.common.api.matcher.RequestMatcher
import com.talvanix.platform.defaultBackgroundDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FrontendUpdaterController(
    val frontendUpdater: FrontendUpdaterService
) : ApiController("/ui") {

    override val handlers
        get() = mapOf<RequestMatcher, (Request) -> Response>(
            get("/update/install") to ::installFrontendUpdate
        )

    fun installFrontendUpdate(ignored: Request): Response {
        // The install runs in GlobalScope, so its result or failure never reaches the response,
        // and each request launches its own install job.
        GlobalScope.launch(defaultBackgroundDispatcher) {
            frontendUpdater.installPendingFrontendUpdate()
        }
        return Response.OK
    }
}
