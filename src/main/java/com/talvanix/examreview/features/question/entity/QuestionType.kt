/*
 * Defines question kinds that are stored in the database as lowercase strings, with a map from
 * each stored string back to its constant.
 */
package com.talvanix.examreview.features.question.entity

import com.talvanix.common.data.entity.DbEnum

enum class QuestionType(override val dbValue: String) : DbEnum {
    SimExam("simexam"),
    Homework("homework"),
    PracticeTest("practicetest"),
    Supplemental("supplemental");

    companion object {
        val instanceByDbValue = values().associateBy { it.dbValue }
    }
}
