/*
 * Base for Robolectric tests that boot the real app and talk to its local HTTP server. startApp
 * builds and resumes MainActivity, then drains the main looper so that posted startup work
 * finishes first. stopApp clears the core's statics after each test. http sends requests with
 * redirects off and returns status, headers and body, even for error statuses.
 */
package com.talvanix

import android.content.Context
import android.os.Looper
import com.talvanix.android.BeckerResourceHelper
import com.talvanix.android.utils.AndroidUtils
import com.talvanix.android.webview.CustomWebviewClient
import com.talvanix.cma.MainActivity
import com.talvanix.cma.R
import com.talvanix.examreview.Core
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as Robolectric hosts it: the real Application and MainActivity, created and
 * resumed, with the native core's stand-in from stubs/host.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Set by startApp; reading activity before that throws UninitializedPropertyAccessException.
     */
    lateinit var controller: ActivityController<MainActivity>

    val activity: MainActivity get() = controller.get()

    fun startApp(): MainActivity {
        // setup runs create, start, post-create, resume and visible in that order.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleMainLooper()
        return activity
    }

    /**
     * Starts the app with the QA settings (src/test/resources/qa/settings.sql) in place of the
     * shipped ones: the script goes where the app's resource install copies
     * assets/core/settings.sql, and this version is marked installed, so the install keeps it and
     * copies only the missing files. Each {name} in the script becomes its value in [values].
     */
    fun startAppWithQaSettings(vararg values: Pair<String, Any>): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        // Pairs are applied in order, so ("port" to 8080) turns every {port} into 8080. A value
        // that itself contains a placeholder can be replaced by a later pair.
        val script = values.fold(AppTest::class.java.getResource("/qa/settings.sql")!!.readText()) { text, (name, value) ->
            text.replace("{$name}", value.toString())
        }
        // Parent directories are created first, because writeText fails when they are missing.
        File(BeckerResourceHelper.getPath(context, "settings.sql")).apply { parentFile!!.mkdirs() }.writeText(script)
        // commit writes synchronously, so the version markers are stored before the app starts and
        // reads them.
        context.getSharedPreferences("resource-version-installed", Context.MODE_PRIVATE).edit()
            .putString("version-name", AndroidUtils.getVersionName(context))
            .putInt("version-code", AndroidUtils.getVersionCode(context))
            .putString("version-build", context.getString(R.string.build_string))
            .commit()
        return startApp()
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
        /**
         * With redirects off, a 302 reaches the test as its own status and Location header.
         */
        connection.instanceFollowRedirects = false
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = connection.responseCode
        /**
         * For statuses of 400 and above the body is in errorStream, which may be null; a null
         * stream gives an empty body.
         */
        val stream = if (status >= 400) connection.errorStream else connection.inputStream
        val text = stream?.use { it.readBytes().decodeToString() }.orEmpty()
        /**
         * HttpURLConnection lists the status line under a null key, so filtering leaves only named
         * headers.
         */
        return HttpResult(status, connection.headerFields.filterKeys { it != null }, text)
    }
}
