/*
 * Serves unit PDFs by plugging a handler into the shared PDF registry under the "unit_" prefix,
 * rather than exposing routes of its own. Both entry points parse the same "<type>_<unitId>" name
 * with parseApiPdfName. getPdf turns a valid name into a redirect to the unit's PDF endpoint.
 * getVersionedPdfName maps the name to "<type>_<altId>" by looking up the unit in a
 * ProductHierarchy.
 */
package com.talvanix.examreview.features.unit

import com.talvanix.common.api.ControllerResponder
import com.talvanix.common.api.controller.ApiController
import com.talvanix.common.api.http.request.Request
import com.talvanix.common.api.http.response.BaseResponse
import com.talvanix.common.api.http.response.Response
import com.talvanix.common.api.matcher.RequestMatcher
import com.talvanix.common.utils.extensions.left
import com.talvanix.common.utils.extensions.right
import com.talvanix.examreview.features.pdf.PdfControllerRegistry
import com.talvanix.examreview.features.pdf.service.PdfControllerHandler
import com.talvanix.examreview.features.producthierarchy.ProductHierarchy
import com.talvanix.examreview.features.unit.entity.UnitPdfType
import it.czerwinski.kotlin.util.Either
import it.czerwinski.kotlin.util.Left
import it.czerwinski.kotlin.util.Right

class UnitController(pdfControllerRegistry: PdfControllerRegistry) : ApiController() {
    /**
     * Left empty, so requests reach this controller only through the registry handler set up in
     * init.
     */
    override val handlers: Map<RequestMatcher, (Request) -> Response>
        get() = emptyMap()

    init {
        // The registry holds both callbacks, so the instance must be constructed for unit PDFs to
        // be served at all.
        val pdfControllerHandler = PdfControllerHandler(::getPdf, ::getVersionedPdfName)
        pdfControllerRegistry.register(UNIT_PDF_NAME_PREFIX, pdfControllerHandler)
    }

    private fun getPdf(apiPdfNameSuffix: String): BaseResponse {
        // A malformed name goes to the bad-request responder with the parse message instead of
        // producing a redirect.
        val identifier = when (val parsed = parseApiPdfName(apiPdfNameSuffix)) {
            is Left -> ControllerResponder.throwBadRequest(parsed.value)
            is Right -> parsed.value
        }

        return ControllerResponder.redirect("/api/units/${identifier.unitId}/pdfs/${identifier.type.apiValue}")
    }

    private data class PdfIdentifier(
        val type: UnitPdfType,
        val unitId: Int,
    )

    companion object {
        private const val UNIT_PDF_NAME_PREFIX = "unit_"

        // Expects "<type>_<unitId>"
        private fun parseApiPdfName(value: String): Either<String, PdfIdentifier> {
            return value.split("_")
                    .takeIf { nameParts -> nameParts.size == 2 }
                    ?.let { nameParts ->
                        UnitPdfType.fromApiValue(nameParts[0])
                                ?.let { type ->
                                    nameParts[1].toIntOrNull()
                                            ?.let { unitId -> right(PdfIdentifier(type, unitId)) }
                                            ?: left("Invalid name format")
                                }
                                ?: left("Unknown type '${nameParts[0]}'")
                    }
                    ?: left("Invalid name format")
        }

        /**
         * Parse errors pass through as Left. A well-formed name whose unit id is not in
         * ph.unitById yields Right(null), not an error.
         */
        fun getVersionedPdfName(
            ph: ProductHierarchy,
            apiPdfNameSuffix: String,
        ): Either<String, String?> {
            return when (val parsed = parseApiPdfName(apiPdfNameSuffix)) {
                is Left -> parsed
                is Right -> {
                    val identifier = parsed.value
                    Right(
                        ph.unitById[identifier.unitId]
                                ?.let { unit -> "${identifier.type.apiValue}_${unit.altId}" }
                    )
                }
            }
        }
    }
}
