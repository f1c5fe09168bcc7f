/*
 * Lists the HTTP request methods a Request can carry.
 */
package com.talvanix.common.api.http.request

enum class Method {
    GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE
}
