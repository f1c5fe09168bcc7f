/*
 * Shared Kermit logger, built on first use, tagged "BKR-A" and backed by BeckerLogger.
 */
package com.talvanix.android.utils

import co.touchlab.kermit.Kermit
import com.talvanix.common.utils.getMinimumLoggableSeverity
import com.talvanix.platform.BeckerLogger

val logger by lazy {
    Kermit(BeckerLogger(getMinimumLoggableSeverity())).withTag("BKR-A")
}
