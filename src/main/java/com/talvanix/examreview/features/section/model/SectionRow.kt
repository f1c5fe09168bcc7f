/*
 * Holds one section's display fields, including its variant's optional expiration date, content
 * summary and ebook id.
 */
package com.talvanix.examreview.features.section.model

import kotlinx.datetime.LocalDate

data class SectionRow(
    val id: Int,
    val altId: String,
    val title: String,
    val menuOrder: Int,
    val variantExpirationDate: LocalDate?,
    val contentSummary: String?,
    val abbrev: String,
    val variantName: String,
    val aicpaEbookId: Int?
)
