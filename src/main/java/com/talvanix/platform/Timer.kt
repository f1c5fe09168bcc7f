/*
 * Runs action repeatedly on a non-daemon java.util.Timer, first after delay and then every
 * interval milliseconds.
 */
package com.talvanix.platform

import kotlin.concurrent.timer

class Timer(
    val name: String? = null,
    val interval: Long,
    val delay: Long,
    val action: () -> Unit,
) {
    private var timer: java.util.Timer? = null

    fun start() {
        if (!isRunning()) {
            timer = timer(name, false, delay, interval) {
                action()
            }
        }
    }

    fun cancel() {
        timer?.cancel()
        // A cancelled java.util.Timer cannot be reused, so start creates a new one.
        timer = null
    }

    fun isRunning(): Boolean {
        return timer != null
    }
}
