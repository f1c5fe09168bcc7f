/*
 * Holds one module record as read by ModuleDao; lectureEbookId alone is nullable.
 */
package com.talvanix.examreview.features.module.model

data class ModuleRow(
    val id: Int,
    val unitId: Int,
    val altId: String,
    val title: String,
    val displayName: String,
    val lectureEbookId: Int?,
    val menuOrder: Int
)
