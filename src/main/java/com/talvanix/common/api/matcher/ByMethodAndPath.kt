/*
 * Adds an exact path check to the method match; plain string equality means case and trailing
 * slashes must agree.
 */
package com.talvanix.common.api.matcher

import com.talvanix.common.api.http.request.Method
import com.talvanix.common.api.http.request.Request

class ByMethodAndPath(method: Method, val path: String) : ByMethod(method) {
    override fun matches(request: Request): Boolean = super.matches(request) && path == request.path
}
