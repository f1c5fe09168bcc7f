/*
 * Tests the core API with the shipped prod settings: the keepalive and device routes, the frontend
 * served from a database, systemConfig.json, ui commands sent through the contentUpdate
 * environment route, native alert titles, DatabaseResourceController prefixes and
 * NativeFileManager.moveFile. Requests go through http(...) or straight into
 * Core.kmmCore.performRequest. Dialogs are read after idleMainLooper.
 */
package com.talvanix.common

import com.talvanix.AppTest
import com.talvanix.android.webview.CustomWebviewClient
import com.talvanix.common.api.DatabaseResourceController
import com.talvanix.common.api.http.request.Method
import com.talvanix.common.api.http.request.Request
import com.talvanix.common.data.CoreDataSource
import com.talvanix.common.data.CoreDatabase
import com.talvanix.examreview.Core
import com.talvanix.stubs.frontendserver.FrontendServer
import com.talvanix.stubs.nativecore.ShadowDjinniCSIDbManager
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The core API with the settings that ship (prod): jobs 12, 13, 15 and 16. */
class CoreApiTest : AppTest() {
    @Test
    fun keepaliveAnswersGetOnly() {
        startApp()
        assertEquals(200, http("GET", "/api/keepalive").status)
        // A POST to this GET-only route gets 501.
        assertEquals(501, http("POST", "/api/keepalive", "").status)
    }

    @Test
    fun deviceGivesFreeDiskSpace() {
        startApp()
        val body = http("GET", "/api/device").body
        // The body must be exactly one JSON object with a single integer field. Any other shape
        // makes matchEntire return null, and !! then fails the test.
        val bytes = Regex("""\{"diskSpaceAvailable":(\d+)}""").matchEntire(body)!!.groupValues[1].toLong()
        assertTrue(bytes > 0)
    }

    @Test
    fun frontendFilesComeFromTheEmbeddedDatabaseWhileProdIgnoresAnInstalledUpdate() {
        val context = RuntimeEnvironment.getApplication()
        // Builds the update database at state/ui.db from the test server's SQL before the start.
        // Prod settings must ignore it, so the page and config below come from the embedded
        // frontend.
        ShadowDjinniCSIDbManager.buildFromScript(
            File(context.filesDir, "state/ui.db"),
            FrontendServer::class.java.getResource("frontend.sql")!!.readText()
        ).close()
        startApp()

        val page = http("GET", "/index.html")
        assertEquals(200, page.status)
        assertEquals(listOf("text/html"), page.headers["Content-Type"])
        assertTrue(page.body.contains("The web frontend is not installed in this build."))
        // Files missing from the frontend database give 404.
        assertEquals(404, http("GET", "/missing.js").status)
        val config = http("GET", "/systemConfig.json").body
        // The config names the local server's base URL as apiBaseUrl, together with the prod
        // environment and the embedded frontend's commit.
        assertTrue(config.contains(""""apiBaseUrl":"${CustomWebviewClient.httpServerBaseURL}""""))
        assertTrue(config.contains(""""environment":"prod","frontEndCommit":"5c0ffee""""))
    }

    @Test
    fun uiHelpShowsTheCommands() {
        startApp()
        // Surrounding spaces and capitals in the command are accepted, and help is shown in an
        // alert.
        assertEquals(204, http("PUT", "/api/contentUpdate/environment", """{"environment":" UI Help "}""").status)
        idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(shadowOf(dialog as android.app.AlertDialog).message.startsWith("Commands available:"))
    }

    @Test
    fun uiCommandWithoutBodyIs400AndANonUiCommandIs501() {
        startApp()
        // A request with no body at all and one whose JSON body is null both give 400. A non-ui
        // command such as "content qa" gives 501.
        val noBody = Core.kmmCore!!.performRequest(Request(Method.PUT, "/api/contentUpdate/environment"))
        assertEquals(400, noBody.status.value)
        assertEquals(400, http("PUT", "/api/contentUpdate/environment", "null").status)
        assertEquals(501, http("PUT", "/api/contentUpdate/environment", """{"environment":"content qa"}""").status)
    }

    @Test
    fun alertTitlesShowTheirCharactersAndAPathShorterThanAResourcePrefixIsNotFound() {
        startApp()
        // Characters such as & and < in a title are shown as they are, not escaped or read as
        // markup.
        NativeAlertManager(activity).showMessage("Q&A <1>", "x")
        idleMainLooper()
        assertEquals("Q&A <1>", shadowOf(ShadowDialog.getLatestDialog()).title.toString())

        // An anonymous subclass serves the embedded frontend under the /static prefix. "/s",
        // shorter than the prefix, still gives a 404 response rather than failing.
        val files = object : DatabaseResourceController(CoreDataSource(NativeDatabaseManager, CoreDatabase.EmbeddedFrontend), "/static") {}
        assertEquals(404, files.handle(Request(Method.GET, "/s"))!!.status.value)
    }

    @Test
    fun moveReplacesANonEmptyDirectory() {
        val dir = Files.createTempDirectory("move").toFile()
        File(dir, "src/new").apply { parentFile!!.mkdirs() }.writeText("new")
        File(dir, "dst/old").apply { parentFile!!.mkdirs() }.writeText("old")
        // moveFile replaces a destination directory that already holds files, so only the source's
        // content remains.
        assertTrue(NativeFileManager.moveFile("$dir/src", "$dir/dst"))
        assertEquals(listOf("new"), File(dir, "dst").list()!!.toList())
    }
}
