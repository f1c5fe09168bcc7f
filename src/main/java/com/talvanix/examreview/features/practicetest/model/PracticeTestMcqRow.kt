/*
 * Immutable value row for one item of a practice test, compared by all six fields; answer may be
 * null and timeSpent ranges 0 to 65535.
 */
package com.talvanix.examreview.features.practicetest.model

import com.talvanix.examreview.features.question.entity.QuestionGrade

data class PracticeTestMcqRow(
    val practiceTestId: Int,
    val itemOrder: Int,
    val mcqNumber: Int,
    val answer: Byte?,
    val grade: QuestionGrade,
    val timeSpent: UShort,
)
