/*
 * Application base that stores itself in sharedInstance during onCreate, sets Verbose as the
 * minimum log severity for debug builds, and clears the core cache on low-memory warnings.
 */
package com.talvanix.android

import android.app.Application
import co.touchlab.kermit.Severity
import com.talvanix.android.utils.CrashReporter
import com.talvanix.common.utils.setMinimumLoggableSeverity
import com.talvanix.core.DjinniCSICpa

abstract class App(private val debugBuild: Boolean) : Application() {

    companion object {
        /**
         * Assigned only in onCreate, so reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var sharedInstance: App
            private set
    }

    override fun onCreate() {
        super.onCreate()
        sharedInstance = this
        setMinimumLoggableSeverity(if (debugBuild) Severity.Verbose else null)
        CrashReporter.logMessage("Initializing app...")
    }

    override fun onLowMemory() {
        super.onLowMemory()
        CrashReporter.logMessage("Clearing cache after getting memory warning...")
        DjinniCSICpa.ClearCpaCache()
    }
}
