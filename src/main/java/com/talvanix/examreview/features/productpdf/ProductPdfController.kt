/*
 * Serves product PDFs by redirecting to a stored file URL. A GET under /productPdfs and a lookup
 * routed through the PDF registry under the prod_ prefix both end in the same suffix search over
 * the product hierarchy's PDF rows. The registry path passes its suffix on unchanged, so both
 * entries share one lookup and one not-found outcome.
 */
package com.talvanix.examreview.features.productpdf

import com.talvanix.common.api.ControllerResponder
import com.talvanix.common.api.controller.ApiController
import com.talvanix.common.api.http.request.Request
import com.talvanix.common.api.http.response.Response
import com.talvanix.common.api.matcher.RequestMatcher
import com.talvanix.examreview.features.pdf.PdfControllerRegistry
import com.talvanix.examreview.features.pdf.service.PdfControllerHandler
import com.talvanix.examreview.features.producthierarchy.ProductHierarchyFactory
import it.czerwinski.kotlin.util.Right

class ProductPdfController(
    private val productHierarchyFactory: ProductHierarchyFactory,
    pdfControllerRegistry: PdfControllerRegistry,
) : ApiController("/productPdfs") {

    /**
     * Registration runs in the constructor, so the registry holds this handler as soon as the
     * controller is built.
     */
    init {
        pdfControllerRegistry.register(
            PDF_NAME_PREFIX,
            PdfControllerHandler(
                this::getProductPdf,
                { _, suffix -> Right(suffix) },
            )
        )
    }

    override val handlers: Map<RequestMatcher, (Request) -> Response> get() = mapOf(
        get(regex("/.+")) to this::getProductPdf,
    )

    /**
     * Compares the suffix exactly with each row's type and redirects to the first match; with no
     * match it throws not-found.
     */
    private fun getProductPdf(suffix: String): Response =
        productHierarchyFactory.getOrThrow().productPdfRows
            .firstOrNull { it.type == suffix }
            ?.let { ControllerResponder.redirect(it.fileUrl) }
            ?: ControllerResponder.throwNotFound()

    /**
     * Uses the last path segment, so /productPdfs/abc gives abc, while a trailing slash leaves an
     * empty segment.
     */
    fun getProductPdf(request: Request): Response =
        getProductPdf(request.path.split("/").last())

    companion object {
        private const val PDF_NAME_PREFIX = "prod_"
    }
}
