package com.talvanix.cma

import android.os.Looper
import com.talvanix.AppTest
import com.talvanix.android.webview.CustomWebviewClient
import java.time.Duration
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host here (not part of the test run; see the README):
 * starts the app, prints its local server's base URL and keeps the main looper running until the
 * process is stopped.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        startApp()
        println("App started: ${CustomWebviewClient.httpServerBaseURL}")
        while (true) {
            // The main looper's clock follows real time, so delayed tasks run when they are due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
