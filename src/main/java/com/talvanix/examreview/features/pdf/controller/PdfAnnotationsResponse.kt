/*
 * Serializable response carrying one XFDF string, which may be null.
 */
package com.talvanix.examreview.features.pdf.controller

import kotlinx.serialization.Serializable

@Serializable
data class PdfAnnotationsResponse(
    val xfdf: String?,
)
