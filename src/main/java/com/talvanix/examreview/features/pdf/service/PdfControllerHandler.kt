/*
 * Bundles two supplied functions: one turns a string into a Response, the other resolves a
 * versioned PDF name as an Either.
 */
package com.talvanix.examreview.features.pdf.service

import com.talvanix.common.api.http.response.Response
import com.talvanix.examreview.features.producthierarchy.ProductHierarchy
import it.czerwinski.kotlin.util.Either

data class PdfControllerHandler(val serveContent: (String) -> Response,
                                val getVersionedPdfName: (ProductHierarchy, String) -> Either<String, String?>)
