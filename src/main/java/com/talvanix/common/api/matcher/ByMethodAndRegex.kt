/*
 * Adds a regex check to the method match; Regex.matches needs the whole path to match, so partial
 * matches fail.
 */
package com.talvanix.common.api.matcher

import com.talvanix.common.api.http.request.Method
import com.talvanix.common.api.http.request.Request

class ByMethodAndRegex(method: Method, val regex: Regex) : ByMethod(method) {
    override fun matches(request: Request): Boolean = super.matches(request) && regex.matches(request.path)
}
