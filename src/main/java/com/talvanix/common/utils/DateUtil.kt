package com.talvanix.common.utils

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

object DateUtil {
    /**
     * A fixed zone gives every device the same date, whatever its own local time zone.
     */
    private val APP_DATE_TIMEZONE_ID = TimeZone.of("America/Chicago")

    /**
     * Gets today's date, based on the app's predetermined time zone, which is the America/Chicago time zone.
     */
    @Suppress("unused")
    fun todayInAppTimeZone(): LocalDate = Clock.System.now().toLocalDateTime(APP_DATE_TIMEZONE_ID).date
}
