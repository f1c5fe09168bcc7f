package com.talvanix

import android.os.Looper
import com.talvanix.android.webview.CustomWebviewClient
import com.talvanix.cma.MainActivity
import com.talvanix.examreview.Core
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as Robolectric hosts it: the real Application and MainActivity, created and
 * resumed, with the native core's stand-in from stubs/host.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>

    val activity: MainActivity get() = controller.get()

    fun startApp(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleMainLooper()
        return activity
    }

    fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    /** The app's statics outlive a test in Robolectric's sandbox: each test starts the core anew. */
    @After
    fun stopApp() {
        Core.kmmCore = null
        Core.finalize()
    }

    class HttpResult(val status: Int, val headers: Map<String, List<String>>, val body: String)

    /** Sends a request to the app's local HTTP server, as the web frontend does. */
    fun http(method: String, path: String, body: String? = null): HttpResult {
        val connection = URL(CustomWebviewClient.getURLForPath(path)).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.instanceFollowRedirects = false
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = connection.responseCode
        val stream = if (status >= 400) connection.errorStream else connection.inputStream
        val text = stream?.use { it.readBytes().decodeToString() }.orEmpty()
        return HttpResult(status, connection.headerFields.filterKeys { it != null }, text)
    }
}
