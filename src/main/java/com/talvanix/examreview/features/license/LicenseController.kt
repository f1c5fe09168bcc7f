/*
 * Handles GET on the license route. It reads the authenticated student through the Authenticated
 * interface and maps the student's licence and activation code into a JSON LicenseResponse. The
 * handler map pairs the empty sub-path with getLicense, and isQa decides whether the user is given
 * the QA permission.
 */
package com.talvanix.examreview.features.license

import com.talvanix.common.api.controller.ApiController
import com.talvanix.common.api.http.request.Request
import com.talvanix.common.api.http.response.JsonResponse
import com.talvanix.common.api.http.response.Response
import com.talvanix.common.api.matcher.RequestMatcher
import com.talvanix.common.features.content.ContentManager
import com.talvanix.examreview.features.authentication.ActivationService
import com.talvanix.examreview.features.authentication.Authenticated
import com.talvanix.examreview.features.license.controller.LicenseResponse
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * GET /api/license: the activated student's licence parts and user; 401 without one.
 */
class LicenseController(
    override val activationService: ActivationService,
    private val contentManager: ContentManager,
    private val isQa: Boolean,
) : ApiController("/license"), Authenticated {

    /**
     * This is a getter, so the map is rebuilt on every access.
     */
    override val handlers: Map<RequestMatcher, (Request) -> Response>
        get() = mapOf(get("") to ::getLicense)

    fun getLicense(@Suppress("UNUSED_PARAMETER") ignored: Request): Response {
        val student = getAuthStudent()
        val code = student.activationCode
        // Missing properties fall back as follows: email becomes an empty string, studentHid
        // becomes the numeric studentId as text, and slfrc stays null. An empty active content
        // version is sent as null, so "" becomes null while "2.1" stays.
        val response = LicenseResponse(
            parts = student.license.parts.map { LicenseResponse.Part.fromPurchasedPart(it) },
            user = LicenseResponse.User(
                username = code.username,
                email = code.properties["email"].orEmpty(),
                firstName = code.firstName,
                lastName = code.lastName,
                studentToken = code.studentToken,
                studentHid = code.properties["studentHid"] ?: code.studentId.toString(),
                slfrc = code.properties["slfrc"],
                isDemo = student.license.isDemo,
                permissions = if (isQa) listOf(QA_PERMISSION) else emptyList(),
                activeContent = contentManager.activeContentVersionString.ifEmpty { null },
            )
        )
        return JsonResponse(Json.encodeToString(response))
    }

    companion object {
        private const val QA_PERMISSION = "qa"
    }
}
