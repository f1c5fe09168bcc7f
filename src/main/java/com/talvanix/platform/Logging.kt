/*
 * Installs Napier's debug logger with default tag BKR-ER before logging starts.
 */
package com.talvanix.platform

import io.github.aakira.napier.DebugAntilog
import io.github.aakira.napier.Napier

fun setupLogging() {
    Napier.base(DebugAntilog("BKR-ER"))
}
