/*
 * Serves essay scenario PDFs by plugging into the shared PDF controller registry instead of
 * declaring its own routes. The init block registers a handler under the "essay_" prefix, pairing
 * getScenarioPdf, which answers requests, with getVersionedPdfName, which builds a name from a
 * ProductHierarchy. Both parse the name suffix as an essay id and look it up in essayById. So a
 * suffix only resolves when it is a plain integer naming a loaded essay.
 */
package com.talvanix.examreview.features.essay

import com.talvanix.common.api.ControllerResponder
import com.talvanix.common.api.controller.ApiController
import com.talvanix.common.api.http.request.Request
import com.talvanix.common.api.http.response.Response
import com.talvanix.common.api.matcher.RequestMatcher
import com.talvanix.common.utils.extensions.left
import com.talvanix.common.utils.extensions.right
import com.talvanix.examreview.features.pdf.PdfControllerRegistry
import com.talvanix.examreview.features.pdf.service.PdfControllerHandler
import com.talvanix.examreview.features.producthierarchy.ProductHierarchy
import com.talvanix.examreview.features.producthierarchy.ProductHierarchyFactory
import it.czerwinski.kotlin.util.Either

class EssayController (
    private val productHierarchyFactory: ProductHierarchyFactory,
    pdfControllerRegistry: PdfControllerRegistry
) : ApiController () {

    /**
     * Registration happens during construction, so the handler is available once an
     * EssayController instance exists.
     */
    init {
        pdfControllerRegistry.register(
            SCENARIO_PDF_NAME_PREFIX,
            PdfControllerHandler (
                serveContent = this::getScenarioPdf,
                getVersionedPdfName = ::getVersionedPdfName
            )
        )
    }

    override val handlers: Map<RequestMatcher, (Request) -> Response> get() = mapOf (

    )

    /**
     * Suffix "12" becomes essay id 12; if that essay is in the current product hierarchy, the
     * response redirects to "/api/essays/12/scenarioPdf". A non-numeric suffix such as "abc" gets
     * a bad request, and an unknown id gets not found.
     */
    internal fun getScenarioPdf (apiPdfNameSuffix: String) : Response {
        val essayId = apiPdfNameSuffix.toIntOrNull()
            ?: ControllerResponder.throwBadRequest("Wrong format")
        val url = productHierarchyFactory.getOrThrow()
            .essayById[essayId]
            ?.let { "/api/essays/$essayId/scenarioPdf" }

        return url?.let { ControllerResponder.redirect(it) }
            ?: ControllerResponder.throwNotFound()
    }

    companion object {
        private const val SCENARIO_PDF_NAME_PREFIX = "essay_"

        /**
         * Malformed input goes Left with a message, while an unknown essay goes Right(null). So
         * callers can tell bad syntax apart from a missing record. For a known essay, the Right
         * holds its essayNumber as text.
         */
        fun getVersionedPdfName (ph: ProductHierarchy, apiPdfNameSuffix: String): Either<String, String?> {
            val essayId = apiPdfNameSuffix.toIntOrNull()
                ?: return "Invalid format".left()

            return ph.essayById[essayId]?.essayNumber?.toString()
                .right()
        }
    }

}
