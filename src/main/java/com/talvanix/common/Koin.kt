/*
 * Starts and stops the global Koin container, logging before and after each step. initKoin
 * registers only the given platform module and returns the started KoinApplication, and
 * finalizeKoin stops it so Koin can be started again.
 */
package com.talvanix.common

import com.talvanix.common.utils.logger
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module

fun initKoin(platformModule: Module): KoinApplication {
    logger.d { "Initializing Koin..." }
    val application = startKoin {
        modules(platformModule)
    }
    logger.d { "Koin initialized." }
    return application
}

fun finalizeKoin() {
    logger.d { "Finalizing Koin..." }
    stopKoin()
    logger.d { "Koin finalized." }
}
