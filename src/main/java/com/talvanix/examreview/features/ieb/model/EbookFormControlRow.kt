/*
 * Holds one ebook form control's name and its isStartCorrect flag.
 */
package com.talvanix.examreview.features.ieb.model

data class EbookFormControlRow(
    override val id: Int,
    val ebookId: Int,
    val controlName: String,
    val isStartCorrect: Boolean,
) : CustomContent
