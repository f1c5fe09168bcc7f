/*
 * Activation of one part, with purchase and expiration dates and an unlimited flag.
 */
package com.talvanix.examreview.features.authentication.service

import kotlinx.datetime.LocalDate

data class PartActivation(
    val partId: String,
    val purchaseDate: LocalDate,
    val expirationDate: LocalDate,
    val isUnlimited: Boolean
)
