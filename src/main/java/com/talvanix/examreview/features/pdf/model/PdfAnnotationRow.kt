/*
 * Holds one annotation value, keyed by PDF name and annotation id.
 */
package com.talvanix.examreview.features.pdf.model

data class PdfAnnotationRow(
    val pdfName : String,
    val annotId : Long,
    val value : String)
