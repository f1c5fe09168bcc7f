/*
 * Holds one product PDF record: its id, type key and file URL.
 */
package com.talvanix.examreview.features.productpdf.model

data class ProductPdfRow(
    val pdfId: Int,
    val type: String,
    val fileUrl: String,
)
