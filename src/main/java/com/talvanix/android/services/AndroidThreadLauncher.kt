/*
 * Runs tasks for DjinniCSIThreads: each background task gets its own new daemon thread, named when
 * a name is given, and is started at once. Main-thread tasks are posted to mainThreadHandler and
 * are dropped while that handler is still null.
 */
package com.talvanix.android.services

import android.os.Handler
import com.talvanix.core.DjinniCSIThreads
import com.talvanix.core.DjinniCSIThreadsAsyncTask

object AndroidThreadLauncher : DjinniCSIThreads() {
    var mainThreadHandler: Handler? = null

    override fun PerformInBackground(name: String?, task: DjinniCSIThreadsAsyncTask) {
        val backgroundThread = Thread { task.Perform() }
        name?.let { backgroundThread.name = it }
        backgroundThread.isDaemon = true
        backgroundThread.start()
    }

    override fun PerformOnMainThread(task: DjinniCSIThreadsAsyncTask) {
        mainThreadHandler?.post { task.Perform() }
    }
}
