/*
 * Checks that page hits reach the session log table, whether they come from the web view's
 * JavaScript interface or from activity pause, resume and popup windows. It also checks that a
 * sync sends them to a session log server and then drops them. A SessionLogServer is created with
 * the test instance and stopped after each test. Hits are read back through SessionLogDao as type
 * and window id pairs. The sync test polls for a background send to finish, and the last test
 * calls SessionLoggerApi.trackHits directly with services built from the database and Koin.
 */
package com.talvanix.examreview.features.sessionlogger

import com.talvanix.AppTest
import com.talvanix.android.webview.CustomWebviewClient
import com.talvanix.android.webview.WebviewContainerFragment
import com.talvanix.common.NativeDatabaseManager
import com.talvanix.common.app.settings.AppSettingProvider
import com.talvanix.examreview.NativeCore
import com.talvanix.examreview.features.authentication.ActivationService
import com.talvanix.examreview.features.authentication.StudentDao
import com.talvanix.examreview.features.common.ProductProperties
import com.talvanix.examreview.features.license.LicenseService
import com.talvanix.examreview.features.sessionlogger.SessionLoggerApi.Companion.TRACK_HITS_URL_KEY
import com.talvanix.examreview.features.sessionlogger.entity.HitType.PageHidden
import com.talvanix.examreview.features.sessionlogger.entity.HitType.PageView
import com.talvanix.examreview.features.sessionlogger.entity.HitType.PageVisible
import com.talvanix.examreview.features.sessionlogger.model.SessionLogRow
import com.talvanix.examreview.putSetting
import com.talvanix.examreview.startActivated
import com.talvanix.stubs.sessionlog.SessionLogServer
import it.czerwinski.kotlin.util.Left
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf

class SessionLoggerTest : AppTest() {
    /**
     * JUnit makes a new test instance per test, so each test gets its own server, and stopServer
     * shuts it down.
     */
    private val server = SessionLogServer()

    @After
    fun stopServer() = server.stop()

    /**
     * Looked up on every access from the web view's shadow, where the interface is registered
     * under the name Android.
     */
    private val javascriptInterface
        get() = shadowOf(activity.webView).getJavascriptInterface("Android") as CustomWebviewClient.WebViewInterface

    /**
     * Pairs of hit type and window id, in ascending row id order.
     */
    private fun loggedHits() = SessionLogDao(NativeDatabaseManager).getAllSortedById().map { it.type to it.windowId }

    /**
     * Polls every 50 ms for up to 10 seconds, then asserts the condition once more so a timeout
     * fails the test rather than passing.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(condition())
    }

    @Test
    fun trackPathRecordsNothingWithoutAnActivatedStudent() {
        startApp()
        javascriptInterface.trackPath("/home")
        // Without an activated student not even the page view is written.
        assertEquals(emptyList<Any>(), loggedHits())
    }

    @Test
    fun pageHitsAndVisibilityOnPauseResumeAndPopupsLandInSessionLog() {
        startActivated()
        javascriptInterface.trackPath("/home")
        // The pause adds PageHidden and the resume adds PageVisible for window 0.
        controller.pause().resume()
        javascriptInterface.open("/index.html", "popup", null)
        // Lets the popup fragment be added before it is looked up.
        idleMainLooper()
        activity.supportFragmentManager.fragments.filterIsInstance<WebviewContainerFragment>().single().dismiss()
        idleMainLooper()
        // Traced: trackPath gives PageView 0; pause gives PageHidden 0; resume gives PageVisible
        // 0. Opening the popup hides window 0 and shows window 1. Dismissing it hides 1 and shows
        // 0 again.
        assertEquals(
            listOf(PageView to 0, PageHidden to 0, PageVisible to 0, PageHidden to 0, PageVisible to 1, PageHidden to 1, PageVisible to 0),
            loggedHits(),
        )
        val hit = SessionLogDao(NativeDatabaseManager).getAllSortedById().first()
        // The hit's data is a JSON object with cv, v and uri keys; uri is the path given to
        // trackPath.
        assertEquals("""{"cv":"2026.12.1","v":"21.11.1","uri":"/home"}""", hit.data)
    }

    @Test
    fun syncOnPauseSendsTheHitsToTheSessionLogServerAndDropsThem() {
        // Points the tracking URL setting at the local server's hits path.
        startActivated(settings = mapOf(TRACK_HITS_URL_KEY to server.url(SessionLogServer.TRACK_HITS_PATH)))
        javascriptInterface.trackPath("/home")
        // The pause records PageHidden and starts the sync, which does not finish on the test
        // thread, hence the wait.
        controller.pause()
        // Waits until both hits have reached the server and the table is empty.
        waitFor { server.hits.size == 2 && loggedHits().isEmpty() }
        val (view, hidden) = server.hits
        // The view hit carries its type, the tracked path, the student id as uid and the content
        // version as cv.
        assertEquals(listOf("PageView", "/home", "42", "2026.12.1"), listOf(view["ht"], view["uri"], view["uid"], view["cv"]))
        assertEquals("PageHidden", hidden["ht"])
        // Both hits were sent with the same session id.
        assertEquals(view["sid"], hidden["sid"])
    }

    @Test
    fun trackHitsGivesLeftWithoutTheSettingOrOnAnErrorAnswer() {
        startApp()
        // Koin supplies two of the SessionLoggerApi constructor arguments.
        val koin = GlobalContext.get()
        fun trackHits() = runBlocking {
            val settings = AppSettingProvider(NativeDatabaseManager)
            val activationService = ActivationService(StudentDao(NativeDatabaseManager), LicenseService(ProductProperties(settings), NativeCore()))
            SessionLoggerApi(settings, koin.get(), activationService, koin.get())
                .trackHits(listOf(SessionLogRow(sessionUid = "s", windowId = 0, type = PageView, time = 0, data = "{}")))
        }
        // With no TRACK_HITS_URL_KEY setting the call returns Left.
        assertTrue(trackHits().isLeft)
        putSetting(TRACK_HITS_URL_KEY, server.url("/unknown"))
        // An unknown path answers 404, and the Left message carries that status.
        assertTrue((trackHits() as Left).value.contains("404"))
        // Neither call recorded a hit on the server.
        assertEquals(0, server.hits.size)
    }
}
