/*
 * Models a sim exam kind as one string shared by database and API: fixed codes for main course and
 * final review, or a prefixed unit code.
 */
package com.talvanix.examreview.features.simexam.entity

import com.talvanix.common.data.entity.DbEnum

sealed class SimExamKind(
    override val dbValue: String,
    val apiValue: String,
) : DbEnum {

    object MainCourse : SimExamKind(dbValue = "mc", apiValue = "mc")
    object FinalReview : SimExamKind(dbValue = "fr", apiValue = "fr")

    data class Unit(
        val altId: String,
    ) : SimExamKind(dbValue = "$PREFIX$altId", apiValue = "$PREFIX$altId") {
        companion object {
            private const val PREFIX = "unit"

            /**
             * Keeps whatever follows the prefix, so unit42 parses to a Unit with altId 42, while
             * mc gives null.
             */
            fun parse(value: String): Unit? {
                // return null if value does not start with PREFIX
                return if (value.startsWith(PREFIX)) {
                    Unit(altId = value.drop(PREFIX.length))
                } else {
                    null
                }
            }
        }
    }
}
