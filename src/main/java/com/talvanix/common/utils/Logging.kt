/*
 * Holds a process-wide minimum log severity and a lazily built, tagged logger that captures it on
 * first use. Because the field is @Volatile, a value set on one thread is seen by the thread that
 * logs first.
 */
package com.talvanix.common.utils

import co.touchlab.kermit.Kermit
import co.touchlab.kermit.Severity
import com.talvanix.platform.BeckerLogger

/**
 * Null (the default) logs nothing; set before the first log, as both loggers read it once.
 */
@Volatile
private var minimumLoggableSeverity: Severity? = null

fun setMinimumLoggableSeverity(severity: Severity?) {
    minimumLoggableSeverity = severity
}

fun getMinimumLoggableSeverity(): Severity? = minimumLoggableSeverity

/**
 * Built on first use, so the minimum severity is read only once.
 */
val logger by lazy {
    Kermit(BeckerLogger(getMinimumLoggableSeverity())).withTag("BKR-C")
}
