/*
 * Exercises the app's shell activity: loading the local homepage at start, reinstalling resources
 * when the stored build version changes, the web view client's request interception and URL
 * handling, the JavaScript "Android" bridge with popups, the options menu and the review-prompt
 * thresholds. Each test calls startApp from AppTest, then drives the activity's web view, its
 * Robolectric shadow and the local HTTP server through http(...). Results are read back from
 * shared preferences, files, dialogs, toasts, logs or the state database. Checks on dialogs,
 * fragments or a finishing activity come after idleMainLooper, so that work posted to the main
 * looper has run.
 */
package com.talvanix.android

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import com.talvanix.AppTest
import com.talvanix.android.webview.CustomWebviewClient
import com.talvanix.android.webview.CustomWebviewClient.WebViewInterface
import com.talvanix.android.webview.WebviewContainerFragment
import com.talvanix.cma.R
import com.talvanix.examreview.Core
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class ShellTest : AppTest() {
    /**
     * Builds the full local-server URL for a path, in the same form the web view loads and the
     * client matches.
     */
    private fun url(path: String) = CustomWebviewClient.getURLForPath(path)

    /**
     * Minimal request for shouldInterceptRequest in which only the method and URL vary: always
     * main frame, no redirect, no gesture, no headers.
     */
    private fun request(method: String, url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    @Test
    fun startLoadsTheHomepageWhoseHtmlCarriesTheScript() {
        startApp()
        // Start points the web view at the local server's index page.
        assertEquals(url("/index.html"), shadowOf(activity.webView).lastLoadedUrl)

        val page = http("GET", "/index.html")
        assertEquals(200, page.status)
        // The served HTML must hold the script text that calls Android.open. The next line
        // requires that script to sit just before the closing body and html tags.
        assertTrue(page.body, page.body.contains("Android.open(url, name, properties)"))
        assertTrue(page.body.trimEnd().endsWith("</script>\n</body>\n</html>"))
        // Content-Length has to count the UTF-8 bytes of the full body, script included, not its
        // characters.
        assertEquals(page.body.toByteArray().size.toString(), page.headers["Content-Length"]!!.single())
    }

    @Test
    fun resourcesAreCopiedAgainOnlyWhenTheVersionChangesAndLaunchesAreCounted() {
        startApp()
        // The installed copy of the version file sits in the databases directory. Overwriting it
        // shows whether a later start copies resources again.
        val installed = activity.getDatabasePath("frontend_version.txt")
        val shipped = installed.readText()
        installed.writeText("changed")
        // The stored build version is unchanged, so this start copies nothing and the edited file
        // survives.
        startApp()
        assertEquals("changed", installed.readText())
        // A different recorded build version makes the next start copy the resources again, which
        // restores the shipped file.
        activity.getSharedPreferences("resource-version-installed", 0).edit().putString("version-build", "older").commit()
        startApp()
        assertEquals(shipped, installed.readText())
        // All three startApp calls count as launches.
        assertEquals(3, activity.getSharedPreferences("ReviewPrompter", 0).getInt("REVIEWPROMPTER_LAUNCHCOUNT", 0))
    }

    @Test
    fun failedResourceInstallShowsTheDiskSpaceDialog() {
        // A directory at the version file's own path makes writing that file fail, so the install
        // fails.
        RuntimeEnvironment.getApplication().getDatabasePath("frontend_version.txt").resolve("in-the-way").mkdirs()
        startApp()

        // After a failed install the web view gets about:blank instead of the homepage.
        assertEquals("about:blank", shadowOf(activity.webView).lastLoadedUrl)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.toString().contains("MB of disk space"))
        // The dialog's positive button finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMainLooper()
        assertTrue(activity.isFinishing)

        // The failed install is not recorded as done: the next start installs again, and fails again.
        startApp()
        assertEquals("about:blank", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun webViewClientAnswersLocalGetsAndOverridesUrls() {
        startApp()
        val client = CustomWebviewClient()
        val webView = activity.webView

        // A local GET is answered in-process with MIME type, status and a body that already
        // carries the injected script.
        val page = client.shouldInterceptRequest(webView, request("GET", url("/index.html")))!!
        assertEquals("text/html", page.mimeType)
        assertEquals(200, page.statusCode)
        assertTrue(page.data.readBytes().decodeToString().contains("Android.trackPath(path)"))
        // The POST and the foreign host get null, so the web view loads them itself.
        assertNull(client.shouldInterceptRequest(webView, request("POST", url("/api/mcqSessions"))))
        assertNull(client.shouldInterceptRequest(webView, request("GET", "https://example.org/")))
        // An empty body is answered too: left to the web view, the request would reach the local server again.
        assertEquals(200, client.shouldInterceptRequest(webView, request("GET", url("/api/keepalive")))!!.statusCode)
        // Not every non-GET is left to the web view: a toggle DELETE is answered with 204 and an
        // empty stream, not with null.
        val deleted = client.shouldInterceptRequest(webView, request("DELETE", url("/api/toggls/qaMode")))!!
        assertEquals(204, deleted.statusCode)
        assertEquals(0, deleted.data.readBytes().size)

        // Local pages stay in the web view (false). The local "#" URL and foreign links are
        // consumed (true), the foreign one by starting the ACTION_VIEW intent checked next.
        assertFalse(client.shouldOverrideUrlLoading(webView, url("/home")))
        assertTrue(client.shouldOverrideUrlLoading(webView, url("/#")))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/page"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/page", started.dataString)

        // With checkActivities(true), an intent no activity resolves fails to start, so the mailto
        // link finds no email app and the toast is shown instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@example.org"))
        assertEquals(activity.getString(R.string.toast_no_email_clients_installed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun javascriptInterfaceFetchesOpensPopupsTracksAndGoesBack() {
        startApp()
        // The bridge object registered on the main web view under the name "Android".
        val android = shadowOf(activity.webView).getJavascriptInterface("Android") as WebViewInterface

        // fetch takes the method, the path, headers as JSON (name to a list of values) and the
        // body. It returns JSON holding status, absolute url, body and headers, and each header
        // comes back as a single string.
        val response = JSONObject(android.fetch("GET", "/api/device", "{\"Accept\": [\"application/json\"]}", "")!!)
        assertEquals(200, response.getInt("status"))
        assertEquals(url("/api/device"), response.getString("url"))
        assertTrue(JSONObject(response.getString("body")).getLong("diskSpaceAvailable") > 0)
        assertEquals("application/json", JSONObject(response.getString("headers")).getString("Content-Type"))

        // A foreign URL opened through the bridge leaves the app as a view intent.
        android.open("https://example.org/help", "_blank", null)
        assertEquals("https://example.org/help", shadowOf(activity).nextStartedActivity.dataString)

        // window.open of a local page: a popup with its own web view and window id.
        val sessionLogger = Core.kmmCore!!.sessionLoggerService
        // With the session logger on, trackPath writes page hits into the state database, where
        // pageHits reads them.
        sessionLogger.isEnabled = true
        android.open("/popup.html", "notes", "width=300,height=200")
        idleMainLooper()
        // The popup is a dialog fragment looked up by its tag, and it has its own web view and
        // bridge.
        val popup = activity.supportFragmentManager.findFragmentByTag("fragment_webview_container") as WebviewContainerFragment
        assertTrue(popup.dialog!!.isShowing)
        assertEquals(url("/popup.html"), shadowOf(popup.webView).lastLoadedUrl)
        val popupAndroid = shadowOf(popup.webView).getJavascriptInterface("Android") as WebViewInterface
        popupAndroid.trackPath("/notes")
        android.trackPath("/home")
        // Hits carry the window id of the web view that tracked them, in call order: the popup's
        // "/notes" gets 1, then the main view's "/home" gets 0.
        assertEquals(listOf("1 /notes", "0 /home"), pageHits())

        // closePopups on the popup's bridge removes the fragment.
        popupAndroid.closePopups()
        idleMainLooper()
        assertNull(activity.supportFragmentManager.findFragmentByTag("fragment_webview_container"))

        // appBack from the main web view finishes the activity.
        android.appBack()
        idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    /** The page hits of the session log, as "<window id> <uri>". */
    private fun pageHits(): List<String> {
        // Opens the state database read-only. Type 0 rows are page hits, and each row's data
        // column is JSON whose uri field is taken.
        val db = android.database.sqlite.SQLiteDatabase.openDatabase(
            activity.filesDir.resolve("state/state.db").path, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY
        )
        return db.use {
            // Ordering by id keeps insertion order. The sequence ends at its first null, which is
            // when the cursor runs out.
            it.rawQuery("SELECT window_id, data FROM session_log WHERE type = 0 ORDER BY id", null).use { c ->
                generateSequence { if (c.moveToNext()) "${c.getInt(0)} ${JSONObject(c.getString(1)).getString("uri")}" else null }.toList()
            }
        }
    }

    @Test
    fun menuIsInflatedAndSettingsHandled() {
        startApp()
        // The menu is inflated into a RoboMenu, where Settings is found by id and handled. An
        // unknown id, 12345, falls through with false.
        val menu = RoboMenu(activity)
        assertTrue(activity.onCreateOptionsMenu(menu))
        val settings = menu.findItem(R.id.action_settings)
        assertEquals("Settings", settings.title.toString())
        assertTrue(activity.onOptionsItemSelected(settings))
        assertFalse(activity.onOptionsItemSelected(RoboMenuItem(12345)))
    }

    @Test
    fun reviewFlowIsRequestedOnlyWhenEveryThresholdIsMet() {
        startApp()
        val prefs = activity.getSharedPreferences("ReviewPrompter", 0)
        // The install date is recorded at the first start, within a minute of now.
        assertTrue(System.currentTimeMillis() - prefs.getLong("REVIEWPROMPTER_INSTALLDATE", 0) < 60_000)

        val day = 86_400_000L
        // Sets the launch count, event count and install date, then adds one event. ShadowLog is
        // cleared first, so only this call's requestInAppReview log counts.
        fun requested(launches: Int, daysAgo: Long, events: Int): Boolean {
            ShadowLog.clear()
            prefs.edit().putInt("REVIEWPROMPTER_LAUNCHCOUNT", launches).putInt("REVIEWPROMPTER_EVENTCOUNT", events)
                .putLong("REVIEWPROMPTER_INSTALLDATE", System.currentTimeMillis() - daysAgo * day).commit()
            // An event: the local server counts POST /api/mcqSessions while online.
            http("POST", "/api/mcqSessions", "{}")
            idleMainLooper()
            return ShadowLog.getLogsForTag("PlayCore").any { it.msg.contains("requestInAppReview") }
        }
        // Each of the first three misses one threshold by one: 9 launches against 10, 6 days
        // against 7, a stored event count of 1 against 2. The last meets all three at their
        // lowest.
        assertFalse(requested(9, 8, 2))
        assertFalse(requested(10, 6, 2))
        assertFalse(requested(10, 8, 1))
        assertTrue(requested(10, 7, 2))
        // No Play Store here: the flow fails, so a later launch may ask again.
        Thread.sleep(500)
        idleMainLooper()
        // Tracking is not stopped after the failed flow.
        assertFalse(prefs.getBoolean("REVIEWPROMPTER_STOPTRACK", false))
    }
}
