/*
 * Adds comparison helpers for kotlinx LocalDate that follow its natural order, plus a today()
 * factory on the companion.
 */
package com.talvanix.common.utils.extensions

import com.talvanix.common.utils.DateUtil
import kotlinx.datetime.LocalDate

/** Returns true iff this date comes after the otherDate. */
infix fun LocalDate.isAfter(otherDate: LocalDate): Boolean = this > otherDate

fun LocalDate.isOnOrAfter(otherDate: LocalDate): Boolean = this >= otherDate

fun LocalDate.isBefore(otherDate: LocalDate): Boolean = this < otherDate

/**
 * Inclusive: a date equal to otherDate gives true.
 */
fun LocalDate.isOnOrBefore(otherDate: LocalDate): Boolean = this <= otherDate

/**
 * Today is taken in the app time zone through DateUtil, not a caller-supplied zone.
 */
fun LocalDate.Companion.today() : LocalDate = DateUtil.todayInAppTimeZone()
