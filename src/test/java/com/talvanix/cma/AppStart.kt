/*
 * Keeps the app running under Robolectric for manual use. The settings system property picks
 * either the shipped settings or the QA settings. The QA settings need the frontend and
 * session-log servers running first, so their ports can be handed in.
 */
package com.talvanix.cma

import android.os.Looper
import com.talvanix.AppTest
import com.talvanix.android.webview.CustomWebviewClient
import com.talvanix.stubs.frontendserver.FrontendServer
import com.talvanix.stubs.sessionlog.SessionLogServer
import java.time.Duration
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host here (not part of the test run; see the README):
 * starts the app, prints its local server's base URL and keeps the main looper running until the
 * process is stopped. With -Dsettings=qa it starts with the QA settings and the stand-ins they name.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        if (System.getProperty("settings") == "qa") {
            // Both servers are created before the start, so their listening ports exist to pass as
            // the named QA settings.
            val frontendServer = FrontendServer()
            val sessionLogServer = SessionLogServer()
            println("Frontend server stand-in: http://127.0.0.1:${frontendServer.listeningPort}")
            println("Session-log server stand-in: ${sessionLogServer.url(SessionLogServer.TRACK_HITS_PATH)}")
            startAppWithQaSettings(
                "frontendServerPort" to frontendServer.listeningPort,
                "sessionLogServerPort" to sessionLogServer.listeningPort,
            )
        } else {
            startApp()
        }
        println("App started: ${CustomWebviewClient.httpServerBaseURL}")
        // The loop never returns, so the test never ends on its own. Each turn runs main-looper
        // tasks due within the next 20 ms, then sleeps that long.
        while (true) {
            // The main looper's clock follows real time, so delayed tasks run when they are due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
