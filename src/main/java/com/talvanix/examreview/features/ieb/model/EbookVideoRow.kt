/*
 * Holds an ebook video's control name and duration, keyed by id.
 */
package com.talvanix.examreview.features.ieb.model

data class EbookVideoRow(
    override val id: Int,
    val ebookId: Int,
    val controlName: String,
    val duration: Double,
) : CustomContent
