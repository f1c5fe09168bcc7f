/*
 * Holds an ebook question's name and its correct option index.
 */
package com.talvanix.examreview.features.ieb.model

data class EbookQuestionRow(
    override val id: Int,
    val ebookId: Int,
    val questionName: String,
    val correctOptionIndex: Int,
) : CustomContent
