package com.talvanix.examreview.features.question.model

import com.talvanix.examreview.features.question.entity.QuestionGrade
import kotlinx.datetime.Instant

/**
 * One recorded user response to an MCQ.
 */
data class QuestionAnswerRow(
    val sessionUid: Long,

    val questionNumber: Int,

    /**
     * The chosen option. [NO_ANSWER] indicates no answer.
     */
    val answer: Int,

    /**
     * What outcome was associated with this answer?
     */
    val grade: QuestionGrade,

    /**
     * The time a user spent on this question, in seconds.
     */
    val timeSpentSecs: UShort,

    /**
     * When was this creation recorded?
     */
    val created: Instant)
{
    companion object {
        /**
         * Value of answer when no option was chosen. The grade is stored separately, so keep them
         * consistent.
         */
        const val NO_ANSWER = -1
    }
}
