/*
 * Drives the frontend updater with QA settings that point at a FrontendServer created with the
 * test instance and stopped after each test. Ui commands go in as PUTs to the contentUpdate
 * environment route and must answer 204. Their effects are read from files under filesDir/state
 * (ui.update.db, its .commit file, ui.db.commit, ui.auto-updates.lock, toggl.json), from the
 * served start page and from shown alerts. Since results arrive later, waitUntil polls for up to
 * ten seconds and idles the main looper between checks.
 */
package com.talvanix.common.features.frontend

import android.app.AlertDialog
import com.talvanix.AppTest
import com.talvanix.stubs.frontendserver.FrontendServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Toggles, the frontend updater and its ui commands with the QA settings, against the frontend
 * server's stand-in: jobs 14, 17 and 18. The updater works on background coroutines, so results
 * are awaited with a bounded poll.
 */
class FrontendUpdaterTest : AppTest() {
    /**
     * JUnit makes a new instance for every test, so each test gets its own server, which
     * stopBBox...
     */
    private val server = FrontendServer()

    /**
     * A getter, so the path is resolved against the current test's application on every access.
     */
    private val state get() = File(RuntimeEnvironment.getApplication().filesDir, "state")

    @After
    fun stopServer() = server.stop()

    private fun start() = startAppWithQaSettings("frontendServerPort" to server.listeningPort)

    private fun ui(command: String) =
        assertEquals(204, http("PUT", "/api/contentUpdate/environment", """{"environment":"$command"}""").status)

    private fun startPage() = http("GET", "/index.html").body

    /**
     * True once any shown alert has exactly this message. Shown dialogs stay in the list, so it
     * stays true.
     */
    private fun alerted(message: String) = ShadowDialog.getShownDialogs()
        .any { shadowOf(it as AlertDialog).message.toString() == message }

    /**
     * Polls every 100 ms, idling the looper, until the condition holds or 10 s pass. The final
     * assert checks the condition once more, so a result that arrives right at the deadline still
     * passes.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            idleMainLooper()
            Thread.sleep(100)
        }
        assertTrue(condition())
    }

    @Test
    fun togglsAreListedSetAndClearedInTheState() {
        start()
        assertEquals(
            """{"toggls":[{"name":"QAMode","title":"QA Mode"},{"name":"frontend-updates","title":"Frontend updates"}]}""",
            http("GET", "/api/toggls/all").body
        )
        assertEquals(204, http("PUT", "/api/toggls/QAMode").status)
        // An unknown toggle name is accepted with 204, but it is not listed.
        assertEquals(204, http("PUT", "/api/toggls/unknown").status)
        // frontend-updates is listed although only QAMode was set, so it starts enabled under
        // these settings.
        assertEquals("""{"toggls":["QAMode","frontend-updates"]}""", http("GET", "/api/toggls").body)
        assertTrue(File(state, "toggl.json").readText().contains(""""QAMode":{"togglKey":"QAMode","enabled":true}"""))

        assertEquals(204, http("DELETE", "/api/toggls/QAMode").status)
        assertEquals(204, http("DELETE", "/api/toggls/frontend-updates").status)
        assertEquals(204, http("DELETE", "/api/toggls/frontend-updates").status)
        assertEquals("""{"toggls":[]}""", http("GET", "/api/toggls").body)
        // Only the change is told: clearing a cleared toggle alerts nothing.
        idleMainLooper()
        assertEquals(1, ShadowDialog.getShownDialogs().count {
            shadowOf(it as AlertDialog).message.startsWith("Frontend auto-updates disabled")
        })
        // Clearing frontend-updates writes the same auto-update lock file that stops the check at
        // start.
        assertTrue(File(state, "ui.auto-updates.lock").exists())
    }

    @Test
    fun checkFindsNoUpdateOnTheCurrentCommitAndReportsAnUnknownBranch() {
        // The server's branch head is the commit the app already reports as frontEndCommit, so the
        // check finds nothing.
        server.branches[FrontendServer.BRANCH] = "5c0ffee"
        start()
        ui("ui update")
        waitUntil { alerted("There are no frontend updates available (@release/21.11).") }
        // When the server has no branch for the given version, the failure alert is shown and no
        // update database is downloaded.
        ui("ui update 21.11.1")
        waitUntil { alerted("Failed to find the latest commit for this branch.") }
        assertFalse(File(state, "ui.update.db").exists())
    }

    @Test
    fun startDownloadsTheUpdateAndInstallServesIt() {
        start()
        // Without the lock, start itself checks and downloads. The .commit file marks a finished
        // download, yet the page stays the embedded one until install.
        waitUntil { File(state, "ui.update.db.commit").exists() }
        assertTrue(startPage().contains("The web frontend is not installed in this build."))

        // install answers 200 at once and the switch happens later, hence the wait. systemConfig
        // then reports the qa environment and the new commit.
        assertEquals(200, http("GET", "/api/ui/update/install").status)
        waitUntil { startPage().contains("Frontend update 0ddba11 from the frontend server.") }
        assertTrue(http("GET", "/systemConfig.json").body.contains(""""environment":"qa","frontEndCommit":"0ddba11""""))
    }

    @Test
    fun cancelDropsThePendingUpdateAndResetRemovesTheInstalledOne() {
        start()
        waitUntil { File(state, "ui.update.db").exists() }
        // cancel deletes the pending update database.
        ui("ui cancel")
        waitUntil { !File(state, "ui.update.db").exists() }
        // The commit file left behind is dropped by the next install, which installs nothing.
        assertEquals(200, http("GET", "/api/ui/update/install").status)
        waitUntil { !File(state, "ui.update.db.commit").exists() }
        assertTrue(startPage().contains("The web frontend is not installed in this build."))

        // Given a commit, ui update downloads and installs without a separate install call.
        ui("ui update 0ddba11")
        waitUntil { startPage().contains("Frontend update 0ddba11") }
        // reset goes back to the embedded frontend and deletes ui.db.commit.
        ui("ui reset")
        waitUntil { startPage().contains("The web frontend is not installed in this build.") }
        assertFalse(File(state, "ui.db.commit").exists())
    }

    @Test
    fun theAutoUpdateLockStopsTheCheckAtStartUntilUiOn() {
        state.mkdirs()
        File(state, "ui.auto-updates.lock").writeText("")
        start()
        // A fixed wait followed by one idle: the lock has to keep the start check from creating
        // ui.update.db during that time.
        Thread.sleep(4_000)
        idleMainLooper()
        assertFalse(File(state, "ui.update.db").exists())

        // on removes the lock before its 204 returns and starts a check that downloads. off writes
        // the lock again and drops the pending download before its 204.
        ui("ui on")
        assertFalse(File(state, "ui.auto-updates.lock").exists())
        waitUntil { File(state, "ui.update.db.commit").exists() }
        ui("ui off")
        assertTrue(File(state, "ui.auto-updates.lock").exists())
        assertFalse(File(state, "ui.update.db").exists())
    }
}
