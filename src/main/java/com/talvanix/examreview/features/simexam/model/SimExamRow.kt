package com.talvanix.examreview.features.simexam.model

/**
 * Holds one simexam row, with examIndex read from menu_order.
 */
data class SimExamRow(
    val id: Int,
    val sectionId: Int,
    val isFinalReview: Boolean,
    val afterUnitId: Int?,
    val examIndex: Byte,
)
