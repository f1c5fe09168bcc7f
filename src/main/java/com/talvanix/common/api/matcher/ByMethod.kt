/*
 * Matches a request purely by HTTP method, regardless of its path or anything else.
 */
package com.talvanix.common.api.matcher

import com.talvanix.common.api.http.request.Method
import com.talvanix.common.api.http.request.Request

open class ByMethod(val method: Method) : RequestMatcher {
    override fun matches(request: Request): Boolean = request.method == method
}
