package com.talvanix.examreview.features.ieb.model

/**
 * ebookNumber and key together identify one row; parameters is stored as text.
 */
data class IebUserActionRow(
    val ebookNumber: Int,
    val key: String,
    val parameters: String
)
