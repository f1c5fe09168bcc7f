/*
 * Holds one stored practice test as an immutable value, with unit ids as a list and creation time
 * as an Instant.
 */
package com.talvanix.examreview.features.adaptivesession.model

import kotlinx.datetime.Instant

data class AdaptiveSectionPracticeTestRow(
    val id: Int,
    val sessionUid: Long,
    val sectionAltId: String,
    val unitAltIds: List<String>,
    val variant: String,
    val optionOrderSeed: Int,
    val created: Instant,
)
