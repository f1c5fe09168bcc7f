/*
 * Thresholds a review prompt needs: launches, days since install and counted events.
 */
package com.talvanix.android.utils.reviews

data class ReviewPromptSettings(
    val launchTimes: Int,
    val installDays: Int,
    val eventsTimes: Int,
)
