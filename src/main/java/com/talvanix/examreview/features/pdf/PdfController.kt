/*
 * Serves the /pdfs API. GET .../binary returns PDF content from PdfControllerRegistry, GET
 * .../annots returns the stored annotations merged into one XFDF document, and POST .../annots
 * queues client annotation changes. Both annotation handlers first resolve the path segment to a
 * versioned PDF name through getAndCheckInternalPdfName, using the current product hierarchy. A
 * failed lookup ends the request with an error response or a thrown bad-request or not-found.
 */
package com.talvanix.examreview.features.pdf

import com.talvanix.common.api.ControllerResponder
import com.talvanix.common.api.controller.ApiController
import com.talvanix.common.api.http.request.Request
import com.talvanix.common.api.http.response.JsonResponse
import com.talvanix.common.api.http.response.Response
import com.talvanix.common.api.matcher.RequestMatcher
import com.talvanix.examreview.features.pdf.controller.ChangePdfAnnotationsRequest
import com.talvanix.examreview.features.pdf.controller.PdfAnnotationsResponse
import com.talvanix.examreview.features.producthierarchy.ProductHierarchyFactory

import it.czerwinski.kotlin.util.Either
import it.czerwinski.kotlin.util.Left
import it.czerwinski.kotlin.util.Right

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.minus
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PdfController(
    private val productHierarchyFactory: ProductHierarchyFactory,
    private val pdfControllerRegistry: PdfControllerRegistry,
    private val pdfAnnotationService: PdfAnnotationService
): ApiController("/pdfs") {
    /**
     * The map is rebuilt on every access. Each regex needs at least one character before the final
     * segment.
     */
    override val handlers: Map<RequestMatcher, (Request) -> Response>
        get() = mapOf(
            get(regex("/.+/binary")) to this::getPdf,
            get(regex("/.+/annots")) to this::getPdfAnnotations,
            post(regex("/.+/annots")) to this::changePdfAnnotations)

    // The pdf name is the path segment before the last one
    private fun Request.apiPdfName(): String = path.split("/").let { it[it.size - 2] }

    fun getPdf(request: Request): Response {
        // For a path ending in /exam1.pdf/annots, splitting on "/" gives [..., "exam1.pdf",
        // "annots"], so the name is exam1.pdf.
        val name = request.apiPdfName()
        return pdfControllerRegistry.serveContent(name)
    }

    fun getPdfAnnotations(request: Request): Response {
        val name = request.apiPdfName()
        val versionedPdfName = getAndCheckInternalPdfName(name).let {
            when (it) {
                is Left<Response> -> { return it.value }
                is Right<String> -> it.value
            }
        }

        val annotations = pdfAnnotationService.getAnnotations(versionedPdfName)

        // An empty annotation list sends a null field instead of an empty XFDF document.
        val response = PdfAnnotationsResponse(if (annotations.isEmpty()) null else XFDFAnnotations.renderFullXmlOfAnnotationSnippets(annotations.map { it.value }))

        return JsonResponse(Json.encodeToString(response))
    }


    fun changePdfAnnotations(request: Request): Response {
        val name = request.apiPdfName()
        val versionedPdfName = getAndCheckInternalPdfName(name).let {
            when (it) {
                is Left<Response> -> { return it.value }
                is Right<String> -> it.value
            }
        }

        // A missing body and a JSON null both lead to a bad request.
        val changeRequest = request.body?.let { Json.decodeFromString<ChangePdfAnnotationsRequest?>(String(it)) } ?: ControllerResponder.throwBadRequest("Wrong format in request body")
        for (command in changeRequest.commands) {
            // qt, in seconds, is clamped to 0..2,419,200 and backdates created. For example, qt
            // 3,000,000 becomes 2,419,200, and qt -5 or null becomes 0, so created falls between
            // now and four weeks ago.
            val qt = command.qt?.coerceAtLeast(0)?.coerceAtMost(MAX_QUEUE_TIME)?.toLong() ?: 0L
            val created = Clock.System.now().minus(qt, DateTimeUnit.SECOND)
            // The Boolean result is not checked, so a command with invalid XFDF queues nothing and
            // the loop moves on to the next one.
            pdfAnnotationService.queueAnnotationsUpdate(versionedPdfName, command.xfdf, created)
        }
        return Response.noContent
    }

    private fun getAndCheckInternalPdfName(name: String): Either<Response, String> {
        val hierarchy = productHierarchyFactory.getOrThrow()
        val versionedPdfName = pdfControllerRegistry.getVersionedPdfName(hierarchy, name)

        return when (versionedPdfName) {
            is Left<Response> -> versionedPdfName
            is Right<Either<String, String?>> -> {
                // An inner Left throws bad request with its message, and a null name throws not
                // found. Only a non-null name reaches Right.
                val absPdfName: String = when (val result = versionedPdfName.value) {
                    is Left<String> -> ControllerResponder.throwBadRequest(result.value)
                    is Right<String?> -> result.value ?: ControllerResponder.throwNotFound()
                }
                Right(absPdfName)
            }
        }
    }

    companion object {
        /**
         * Max seconds we queue client changes: 4 weeks
         */
        private const val MAX_QUEUE_TIME: Int = 4 * 7 * 24 * 3600
    }
}
