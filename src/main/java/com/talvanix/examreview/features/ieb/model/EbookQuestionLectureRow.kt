/*
 * Holds a control name and duration for one ebook, keyed by id.
 */
package com.talvanix.examreview.features.ieb.model

data class EbookQuestionLectureRow(
    override val id: Int,
    val ebookId: Int,
    val controlName: String,
    val duration: Double,
) : CustomContent
