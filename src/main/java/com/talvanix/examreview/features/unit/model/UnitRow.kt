/*
 * Holds one unit's fields as an immutable record, with the nullable ids and folder left empty when
 * absent.
 */
package com.talvanix.examreview.features.unit.model

/**
 * Equality, hashing and copy cover every listed field.
 */
data class UnitRow(
    val id: Int,
    val sectionId: Int,
    val altId: String,
    val displayName: String,
    val title: String,

    val isFinalReview: Boolean,
    val weight: Int,

    val unitedEbookId: Int?,
    val outlinesEbookId: Int?,
    val taxFormsEbookId: Int?,
    val taxFormsPanoptoFolderId: String?,

    val menuOrder: Int,

    val digitalTextbookPdfId: Int?,
    val teachingSlidesPdfId: Int?,
    val printableFlashcardsPdfId: Int?,
)
