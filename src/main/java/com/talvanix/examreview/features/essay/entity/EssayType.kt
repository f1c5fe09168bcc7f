/*
 * Essay kinds, each tied to its stored lowercase text.
 */
package com.talvanix.examreview.features.essay.entity

enum class EssayType (val dbValue: String) {
    SimExam ("simexam"),
    Homework ("homework"),
    PracticeTest ("practicetest")
    ;

    companion object {
        /**
         * Unknown text yields null.
         */
        val instanceByDbValue = EssayType.values().associateBy { it.dbValue }
    }
}
