package com.talvanix.examreview.features.question.model

/**
 * One row from the question_option table. This is an MCQ answer option.
 */
data class QuestionOptionRow(
    val id: Int,
    val questionId: Int,

    /**
     * The index of the option.
     */
    val optionIndex: Int,

    val text: String,
    val explanation: String)
