/*
 * Immutable data classes shape one practice test for a response: a wrapper holding a single Test,
 * which nests lists of essay, multiple-choice and sim-task results. They carry no behaviour, and
 * equality is structural.
 */
package com.talvanix.examreview.features.practicetest.controller

import com.talvanix.examreview.features.question.entity.QuestionGrade
import kotlinx.datetime.Instant

data class PracticeTestResponse(
	val test: Test
) {
	data class Test(
        val id: Int,
        val sectionAltId: String,
        val optionOrderSeed: Int,
        val essays: List<Essay>,
        val mcqs: List<Mcq>,
        val simTasks: List<SimTask>,
        val created: Instant,
        val secsStudied: Int
	) {
        data class Essay(
            val id: Int,
            val questionAnswers: List<String>?,
            val numCorrect: Int,
            val numTotal: Int
        )

        data class Mcq(
            val id: Int,
            val answer: Byte?,
            val grade: QuestionGrade
        )

        data class SimTask(
            val id: Int,
            val answers: String?,
            val numCorrect: Int,
            val numTotal: Int
        )
	}
}
