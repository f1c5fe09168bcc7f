/*
 * Holds a page index and duration for one ebook, keyed by id.
 */
package com.talvanix.examreview.features.ieb.model

data class EbookPageLectureRow(
    override val id: Int,
    val ebookId: Int,
    val pageIdx: Int,
    val duration: Double,
) : CustomContent
