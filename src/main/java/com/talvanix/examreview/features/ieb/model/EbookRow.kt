/*
 * Pairs an ebook's row id with its separate ebook number.
 */
package com.talvanix.examreview.features.ieb.model

data class EbookRow(
    val id: Int,
    val ebookNumber: Int
)
