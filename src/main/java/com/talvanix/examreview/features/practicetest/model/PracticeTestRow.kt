/*
 * Immutable value row describing one practice test, with its creation time held as a
 * kotlinx.datetime Instant.
 */
package com.talvanix.examreview.features.practicetest.model

import kotlinx.datetime.Instant

data class PracticeTestRow(
    val id: Int,
    val sessionUid: Long,
    val sectionAltId: String,
    val optionOrderSeed: Int,
    val originSectionId: Int,
    val created: Instant,
)
