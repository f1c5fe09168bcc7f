/*
 * Contract for deciding from the request alone whether it should be handled.
 */
package com.talvanix.common.api.matcher

import com.talvanix.common.api.http.request.Request

interface RequestMatcher {
    fun matches(request: Request): Boolean
}
