/*
 * Exercises the platform services handed to the native core at initialisation, taken from
 * ShadowDjinniCSICpa after startApp and called as the core would call them. These are the file
 * manager, HTTP client, OS handler, view, threads, activation and notification handlers. Results
 * are checked against real files in the app's cache and against a local NanoHTTPD server. They are
 * also checked through Robolectric shadows of the activity, web view and dialogs, and through
 * Crashlytics log output. Work posted to the main thread runs only when idleMainLooper or the
 * looper shadow advances, so several assertions sit either side of that call to show what is
 * deferred.
 */
package com.talvanix.stubs.nativecore

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Looper
import co.touchlab.stately.concurrency.value
import android.view.WindowManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.talvanix.AppTest
import com.talvanix.android.utils.CrashReporter
import com.talvanix.android.webview.CustomWebviewClient
import com.talvanix.android.webview.CustomWebviewClient.WebViewInterface
import com.talvanix.common.api.http.request.Request
import com.talvanix.core.DjinniCSIHttpClientProgress
import com.talvanix.core.DjinniCSIHttpClientRequestMethod
import com.talvanix.core.DjinniCSIHttpClientResponse
import com.talvanix.core.DjinniCSIOSInterfaceOrientation
import com.talvanix.core.DjinniCSIThreadsAsyncTask
import com.talvanix.examreview.Core
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** The platform services as the native core reaches them: through what InitializeCpa was handed. */
class PlatformServicesTest : AppTest() {

    @Test
    fun pauseResumeAndLowMemoryReachTheCore() {
        startApp()
        // The start's own resume is no return to the app: only a resume after a pause is reported.
        fun resumes() = ShadowLog.getLogsForTag("Crashlytics").count { it.msg == "App resumed." }
        // The resume that is part of startApp counts for nothing.
        assertEquals(0, resumes())
        controller.pause()
        // A pause reaches both the native core's shadow and the kmm core's appPaused flag; resume
        // clears both.
        assertTrue(ShadowDjinniCSICpa.paused)
        assertTrue(Core.kmmCore!!.appPaused.value)
        controller.resume()
        assertFalse(ShadowDjinniCSICpa.paused)
        assertFalse(Core.kmmCore!!.appPaused.value)
        // Exactly one message, from the resume that followed the pause.
        assertEquals(1, resumes())

        // Database files are open after startup, and onLowMemory closes every one of them.
        assertTrue(ShadowDjinniCSIDbManager.openFileHandles() > 0)
        activity.application.onLowMemory()
        assertEquals(0, ShadowDjinniCSIDbManager.openFileHandles())
    }

    @Test
    fun fileManagerWorksOnRealFiles() {
        startApp()
        val files = ShadowDjinniCSICpa.fileManager
        // The temp directory is the activity's cache directory, so every file below is created
        // there.
        assertEquals(activity.cacheDir.absolutePath, files.GetTempFileDirectory())
        assertTrue(files.GetDiskSpaceAvailable() > 0)
        val root = File(files.GetTempFileDirectory(), "fm")
        val a = File(root, "a")

        // Creating a/b also creates a, as the IsDirectory check then shows.
        assertTrue(files.CreateDirectory(File(a, "b").path))
        assertTrue(files.IsDirectory(a.path))
        assertTrue(files.Write(File(a, "f.txt").path, "hello".toByteArray()))
        // A null body is refused, and Write returns false.
        assertFalse(files.Write(File(a, "null.txt").path, null))
        assertEquals("hello", files.Read(File(a, "f.txt").path).decodeToString())
        // Reading a missing file gives an empty array, not an error.
        assertEquals(0, files.Read(File(a, "missing").path).size)
        assertEquals(5L, files.GetFileSize(File(a, "f.txt").path))

        // CopyFile copies a whole directory tree: c then lists b and f.txt, as absolute paths, in
        // no order the check relies on.
        assertTrue(files.CopyFile(a.path, File(root, "c").path))
        assertTrue(files.CopyFile(File(a, "f.txt").path, File(root, "g.txt").path))
        assertEquals(setOf(File(root, "c/b").absolutePath, File(root, "c/f.txt").absolutePath),
            files.ContentsOfDirectory(File(root, "c").path).toSet())
        // MoveFile moves directories and files alike; the source no longer exists afterwards.
        assertTrue(files.MoveFile(File(root, "c").path, File(root, "d").path))
        assertFalse(files.FileExists(File(root, "c").path))
        assertTrue(files.MoveFile(File(root, "g.txt").path, File(root, "d/g.txt").path))
        assertEquals("hello", File(root, "d/g.txt").readText())
        // RemoveFile deletes a directory with its contents, and removing a path that is already
        // gone still returns true.
        assertTrue(files.RemoveFile(File(root, "d").path))
        assertFalse(files.FileExists(File(root, "d").path))
        assertTrue(files.RemoveFile(File(root, "d").path))
        // IsDirectory is false for a regular file.
        assertFalse(files.IsDirectory(File(a, "f.txt").path))
    }

    /**
     * A repeating, non-constant byte pattern, so a download whose bytes land at the wrong offset
     * does not compare equal.
     */
    private val payload = ByteArray(100_000) { (it % 251).toByte() }

    /** The server the HTTP client talks to in these tests, on 127.0.0.1 at a port chosen at run time. */
    private val server = object : NanoHTTPD("127.0.0.1", 0) {
        // Routes by path. /echo reflects the method, a header and the body; /gzip and /gone send a
        // gzip-encoded body with 200 or 404. /empty sends a bodyless 404, /file honours a range
        // start, and /whole and /doc.pdf always send the full payload.
        override fun serve(session: IHTTPSession): Response {
            // Parses only an open-ended range of the form bytes=N-; with no header the range is
            // null.
            val range = session.headers["range"]?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
            return when (session.uri) {
                "/echo" -> {
                    // NanoHTTPD keys headers in lower case, so the client's X-Name is read as
                    // x-name. The body is read as exactly as many bytes as Content-Length
                    // announces.
                    val body = session.inputStream.readNBytes(session.headers["content-length"]!!.toInt())
                    newFixedLengthResponse("${session.method} ${session.headers["x-name"]} ${body.decodeToString()}")
                }
                "/gzip", "/gone" -> {
                    // use closes the GZIPOutputStream before the bytes are taken, which writes the
                    // gzip trailer.
                    val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("unzipped".toByteArray()) } }
                    val status = if (session.uri == "/gzip") Response.Status.OK else Response.Status.NOT_FOUND
                    newFixedLengthResponse(status, "text/plain", zipped.toByteArray().inputStream(), zipped.size().toLong())
                        .apply { addHeader("Content-Encoding", "gzip") }
                }
                "/empty" -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
                "/file" -> if (range != null && range >= payload.size) {
                    newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "out of range")
                        .apply { addHeader("Content-Range", "bytes */${payload.size}") }
                } else if (range != null) {
                    // From 30000 the server sends 70000 bytes with Content-Range bytes
                    // 30000-99999/100000.
                    newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "application/octet-stream",
                        payload.inputStream(range, payload.size - range), (payload.size - range).toLong())
                        .apply { addHeader("Content-Range", "bytes $range-${payload.size - 1}/${payload.size}") }
                } else {
                    newFixedLengthResponse(Response.Status.OK, "application/octet-stream", payload.inputStream(), payload.size.toLong())
                }
                "/whole", "/doc.pdf" -> newFixedLengthResponse(Response.Status.OK, "application/octet-stream", payload.inputStream(), payload.size.toLong())
                else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "missing")
            }
        }
    }

    /**
     * Collects the callbacks of one request: whether it started, each (total, downloaded) report
     * and the final response. onFinish releases finished, so a caller that does not block can wait
     * on the latch.
     */
    private class Progress : DjinniCSIHttpClientProgress() {
        var started = false
        val progress = mutableListOf<Pair<Long, Long>>()
        /**
         * Runs after each progress report; the cancel case uses it to cancel from inside the
         * callback.
         */
        var onProgress: () -> Unit = {}
        /**
         * Set only by onFinish; lateinit makes a read before then throw.
         */
        lateinit var response: DjinniCSIHttpClientResponse
        val finished = CountDownLatch(1)

        override fun onStart() {
            started = true
        }

        override fun onProgress(total: Long, downloaded: Long, bytesPerSec: Long) {
            progress += total to downloaded
            onProgress()
        }

        override fun onFinish(response: DjinniCSIHttpClientResponse) {
            this.response = response
            finished.countDown()
        }
    }

    @Test
    fun httpClientRequestsDownloadsResumesAndCancels() {
        startApp()
        val client = ShadowDjinniCSICpa.httpClient
        server.start()
        try {
            val base = "http://127.0.0.1:${server.listeningPort}"
            // The response is read right after resumeAndWait returns, so the test relies on
            // onFinish having run by then.
            fun request(method: DjinniCSIHttpClientRequestMethod, path: String, body: ByteArray? = null) =
                Progress().also { client.request(method, base + path, hashMapOf("X-Name" to "n"), body, it).resumeAndWait() }.response

            // Status 200 and the echo show that the method, the header and the body all reached
            // the server.
            val echo = request(DjinniCSIHttpClientRequestMethod.POST, "/echo", "body".toByteArray())
            assertEquals(200, echo.statusCode.toInt())
            assertEquals("POST n body", echo.data.decodeToString())
            // The gzip-encoded body arrives decompressed.
            assertEquals("unzipped", request(DjinniCSIHttpClientRequestMethod.GET, "/gzip").data.decodeToString())
            val missing = request(DjinniCSIHttpClientRequestMethod.GET, "/nothing")
            assertEquals(404, missing.statusCode.toInt())
            assertEquals("missing", missing.data.decodeToString())
            // An error status keeps its own status and body, also gzip-encoded or without a body.
            val gone = request(DjinniCSIHttpClientRequestMethod.GET, "/gone")
            assertEquals(404, gone.statusCode.toInt())
            assertEquals("unzipped", gone.data.decodeToString())
            assertEquals(404, request(DjinniCSIHttpClientRequestMethod.GET, "/empty").statusCode.toInt())
            // A string that is not a URL still finishes the request, with status 400.
            assertEquals(400, Progress().also { client.request(DjinniCSIHttpClientRequestMethod.GET, "no url", HashMap(), null, it).resumeAndWait() }
                .response.statusCode.toInt())

            // A partial file is resumed with a Range request; a server that ignores it overwrites the file.
            val destination = File(activity.cacheDir, "download/file.bin")
            destination.parentFile!!.mkdirs()
            // Each round starts from the first 30000 bytes on disk. /file honours the range with a
            // 206, and /whole ignores it and sends everything with a 200. Either way the file ends
            // up equal to payload.
            for ((path, status) in listOf("/file" to 206, "/whole" to 200)) {
                destination.writeBytes(payload.copyOf(30_000))
                val download = Progress()
                client.requestFile(DjinniCSIHttpClientRequestMethod.GET, base + path, HashMap(), null, destination.path, download).resumeAndWait()
                assertTrue(download.started)
                assertEquals(status, download.response.statusCode.toInt())
                // A download to a file leaves the response's data empty.
                assertEquals(0, download.response.data.size)
                assertArrayEquals(payload, destination.readBytes())
                // The last progress report has total and downloaded both at 100000.
                assertEquals(payload.size.toLong() to payload.size.toLong(), download.progress.last())
            }
            // Asked again, the complete file gets a 416 to its range, and stays whole.
            val again = Progress()
            // The file is complete, so the range starts at 100000 and the server answers 416,
            // leaving the file untruncated.
            client.requestFile(DjinniCSIHttpClientRequestMethod.GET, "$base/file", HashMap(), null, destination.path, again).resumeAndWait()
            assertArrayEquals(payload, destination.readBytes())
            assertEquals(416, again.response.statusCode.toInt())

            // Cancelled at its first progress report, the request finishes with status 0.
            val cancelled = Progress()
            val control = client.request(DjinniCSIHttpClientRequestMethod.GET, "$base/file", HashMap(), null, cancelled)
            // Installed after request() but before resume(), so the hook is in place before any
            // progress is reported.
            cancelled.onProgress = { control.cancel() }
            control.resume()
            // resume() does not block, so the latch waits for onFinish.
            assertTrue(cancelled.finished.await(10, TimeUnit.SECONDS))
            assertEquals(0, cancelled.response.statusCode.toInt())
            assertEquals(0, cancelled.response.data.size)
            // Cancelling inside the first report stops any further reports.
            assertEquals(1, cancelled.progress.size)
        } finally {
            server.stop()
        }
    }

    @Test
    fun javascriptOpenOfAPdfDownloadsItAndOffersAViewer() {
        startApp()
        val viewer = ComponentName("org.example.viewer", "org.example.viewer.PdfActivity")
        // Registers an activity that handles ACTION_VIEW for application/pdf, so the app finds a
        // viewer to offer.
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(viewer)
            addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "application/pdf").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        server.start()
        try {
            val android = shadowOf(activity.webView).getJavascriptInterface("Android") as WebViewInterface
            // The web view calls its JavaScript interface on a thread of its own.
            val bridge = thread { android.open("http://127.0.0.1:${server.listeningPort}/doc.pdf", "_blank", null) }
            // Idling the main looper between short joins lets the main-thread work the bridge call
            // depends on run while that thread is alive.
            while (bridge.isAlive) {
                idleMainLooper()
                bridge.join(10)
            }
        } finally {
            server.stop()
        }
        // The PDF is saved under its file name in the external cache directory.
        assertArrayEquals(payload, File(activity.externalCacheDir, "doc.pdf").readBytes())
        val chooser = shadowOf(activity).nextStartedActivity
        // The viewer is offered through a chooser that wraps an intent of type application/pdf;
        // the chooser's text is the failure message.
        assertEquals(chooser.toString(), Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("application/pdf", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }

    @Test
    fun osHandlerShowsMessagesLocksOrientationOpensUrlsAndGoesFullScreen() {
        startApp()
        val os = ShadowDjinniCSICpa.os

        // Dialogs appear only after the main looper runs, so it is idled before reading the latest
        // one.
        os.ShowMessage("First line\nSecond line")
        idleMainLooper()
        assertEquals("First line\nSecond line", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // Printing a text file shows a dialog saying printing is not supported.
        os.PrintFile("/notes.txt", "text/plain")
        idleMainLooper()
        assertEquals("Printing this file type is currently not supported.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        // Locking to landscape sets the activity's requested orientation, and unlocking sets it
        // back to SCREEN_ORIENTATION_USER.
        os.LockInterfaceOrientations(hashSetOf(DjinniCSIOSInterfaceOrientation.LANDSCAPE))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        os.UnlockInterfaceOrientations()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.requestedOrientation)

        // OpenExternalURL reports true and starts an ACTION_VIEW activity for the URL.
        assertTrue(os.OpenExternalURL("https://example.org/guide"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.org/guide", started.dataString)

        // Back runs the path-dependent script, unless full screen swallows it.
        val webView = shadowOf(activity.webView)
        // Back evaluates one script, which by the checks below calls Android.appBack on
        // /index.html, tests paths under /lecture/ and otherwise goes back in the history.
        activity.onBackPressed()
        val script = webView.lastEvaluatedJavascript
        assertTrue(script.contains("window.location.pathname == \"/index.html\") {   Android.appBack();"))
        assertTrue(script.contains("!window.location.pathname.startsWith(\"/lecture/\")"))
        assertTrue(script.contains("window.history.back();"))
        // In full screen back evaluates nothing, so the marker set just before remains the last
        // script.
        os.SetFullScreen(true)
        idleMainLooper()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        activity.webView.evaluateJavascript("marker", null)
        activity.onBackPressed()
        assertEquals("marker", webView.lastEvaluatedJavascript)
        os.SetFullScreen(false)
        idleMainLooper()
        // Leaving full screen brings back exactly the same back script.
        activity.onBackPressed()
        assertEquals(script, webView.lastEvaluatedJavascript)
    }

    @Test
    fun viewInterfaceAndThreadLauncherReachTheWebViewAndThreads() {
        startApp()
        val webView = shadowOf(activity.webView)
        // Called on the main thread, ExecuteJavascript evaluates at once.
        ShadowDjinniCSICpa.view.ExecuteJavascript("a = 1")
        assertEquals("a = 1", webView.lastEvaluatedJavascript)
        ShadowDjinniCSICpa.view.OpenPath("/home")
        // OpenPath loads the URL that getURLForPath builds for the path.
        assertEquals(CustomWebviewClient.getURLForPath("/home"), webView.lastLoadedUrl)
        // The web view has no size here, so its drawing cache holds no bitmap: no screenshot, and none is reported.
        val shot = File(activity.cacheDir, "shot.png")
        assertFalse(ShadowDjinniCSICpa.view.SaveScreenshot(shot.path))
        assertFalse(shot.exists())

        val threads = ShadowDjinniCSICpa.threads
        var backgroundThread = ""
        val done = CountDownLatch(1)
        // The task runs on a thread carrying the name passed in.
        threads.PerformInBackground("core-worker", task {
            backgroundThread = Thread.currentThread().name
            // From a background thread, the web view is reached on the main thread.
            ShadowDjinniCSICpa.view.ExecuteJavascript("b = 2")
            done.countDown()
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals("core-worker", backgroundThread)
        // The background ExecuteJavascript has not run yet: it waits for the main looper.
        assertEquals("a = 1", webView.lastEvaluatedJavascript)
        var ranOnMain = false
        threads.PerformOnMainThread(task { ranOnMain = Looper.myLooper() == Looper.getMainLooper() })
        // PerformOnMainThread posts the task rather than running it inline, even when called on
        // the main thread.
        assertFalse(ranOnMain)
        idleMainLooper()
        assertTrue(ranOnMain)
        // The same idle also ran the script posted from the background task.
        assertEquals("b = 2", webView.lastEvaluatedJavascript)
    }

    /**
     * Adapts a lambda to the core's task type.
     */
    private fun task(perform: () -> Unit) = object : DjinniCSIThreadsAsyncTask() {
        override fun Perform() = perform()
    }

    @Test
    fun activationAndContentNotificationsReachTheCoreAndCrashReports() {
        startApp()
        ShadowDjinniCSICpa.activation.SetLoggedInAs("prod", "student@example.org")
        // The Crashlytics user id joins environment and user with a slash; logging out keeps the
        // environment with an empty user.
        assertEquals("prod/student@example.org", FirebaseCrashlytics.getInstance().userId)
        ShadowDjinniCSICpa.activation.SetLoggedOut("prod")
        assertEquals("prod/", FirebaseCrashlytics.getInstance().userId)
        val failure = IllegalStateException("core failure")
        CrashReporter.logThrowable(failure)
        // A logged throwable reaches the Crashlytics log as the same instance.
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").any { it.throwable === failure })

        // The content state is read again when the content manager reports a change.
        fun productPdf() = Core.kmmCore!!.performRequest(Request(path = "/api/productPdfs/studyPlan")).status.value
        assertEquals(302, productPdf())
        // Deactivating content alone changes nothing, because the core still holds the state it
        // read.
        ShadowDjinniCSICore.deactivateContent()
        assertEquals(302, productPdf())
        // Reported before the core is set, the start is retried once on the main thread.
        val core = Core.kmmCore
        // With kmmCore null, InitializationSucceed cannot reach the core. Restoring it before the
        // looper advances lets the retry find it.
        Core.kmmCore = null
        ShadowDjinniCSICpa.notificationHandler.InitializationSucceed()
        Core.kmmCore = core
        // Advancing the main looper runs the retry, which reads the now deactivated content, so
        // the request fails with 500.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1))
        assertEquals(500, productPdf())
        ShadowDjinniCSICore.activateContent(activity.filesDir.resolve("state"))
        // After the content is activated again, UpdateInstalled alone makes the core read it, with
        // no looper step before the check.
        ShadowDjinniCSICpa.notificationHandler.UpdateInstalled()
        assertEquals(302, productPdf())
    }
}
