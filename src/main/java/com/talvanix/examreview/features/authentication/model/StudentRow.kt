/*
 * Stored student record holding an encoded activation code and its sync and warning dates.
 */
package com.talvanix.examreview.features.authentication.model

import kotlinx.datetime.Instant

data class StudentRow(
    val id: Int,
    val encodedActivationCode: String,
    val lastSyncActivationDate: Instant,
    val hardWarningDate: Instant?
)
