/*
 * Answers GET /api/keepalive with the shared Response.OK.
 */
package com.talvanix.common.api.controller

import com.talvanix.common.api.http.request.Request
import com.talvanix.common.api.http.response.Response
import com.talvanix.common.api.matcher.RequestMatcher

object KeepAliveController : ApiController("/keepalive") {
    override val handlers: Map<RequestMatcher, (Request) -> Response>
        get() = mapOf(get("") to {
            Response.OK
        })
}
