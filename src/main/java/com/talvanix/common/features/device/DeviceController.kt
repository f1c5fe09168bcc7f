/*
 * Serves device info as JSON: the get("") matcher under the "/device" prefix routes to getDevice,
 * which wraps the FileManager's available disk space in a DeviceResponse and serializes it.
 */
package com.talvanix.common.features.device

import com.talvanix.common.api.controller.ApiController
import com.talvanix.common.api.http.request.Request
import com.talvanix.common.api.http.response.JsonResponse
import com.talvanix.common.api.http.response.Response
import com.talvanix.common.api.matcher.RequestMatcher
import com.talvanix.common.features.device.controller.DeviceResponse
import com.talvanix.common.os.FileManager
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class DeviceController(
    private val fileManager: FileManager,
) : ApiController(
    "/device"
) {
    /**
     * Custom getter, so a new map is built on each access.
     */
    override val handlers: Map<RequestMatcher, (Request) -> Response>
        get() = mapOf(
            get("") to ::getDevice
        )

    /**
     * The request is unused; a value of 5000 yields {"diskSpaceAvailable":5000}.
     */
    fun getDevice(ignored: Request): JsonResponse {
        val response = DeviceResponse(fileManager.getDiskSpaceAvailable())
        return JsonResponse(Json.encodeToString(response))
    }
}
