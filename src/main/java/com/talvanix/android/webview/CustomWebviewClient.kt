package com.talvanix.android.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.security.NetworkSecurityPolicy
import android.util.JsonReader
import android.util.JsonToken
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.net.toUri

import com.talvanix.android.BaseMainActivity
import com.talvanix.android.utils.logger
import com.talvanix.android.utils.CrashReporter
import com.talvanix.android.webview.CoreHttpServer.ApiResponseWrapper
import com.talvanix.common.api.http.request.Request
import com.talvanix.common.api.http.response.Response
import com.talvanix.core.DjinniCSIApi
import com.talvanix.core.DjinniCSIApiRequest
import com.talvanix.core.DjinniCSIApiRequestMethod
import com.talvanix.examreview.Core

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import org.json.JSONException
import org.json.JSONObject

class CustomWebviewClient : WebViewClient() {

    /**
     * Only requests whose URL starts with the local base URL, and whose method is neither POST nor
     * PUT, are answered here. They go to getResponse with a copy of the request headers and an
     * empty body, since WebResourceRequest carries no body. Anything else, an unparsable URL, or a
     * thrown exception falls through to the default handling at the end.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val urlStr = request.url.toString()
        val method = request.method.uppercase()
        if (urlStr.startsWith(httpServerBaseURL) && method != "POST" && method != "PUT") {
            // A URL that fails to parse is logged and left to the default path below.
            val url = try {
                urlStr.toUri()
            } catch (ex: Exception) {
                logger.e(ex) { "Failed to parse URL: $urlStr" }
                null
            }
            if (url != null) {
                logger.d { "Intercepting $method request for URL: $urlStr" }

                try {
                    var apiResponse =
                        getResponse(method, urlStr, HashMap(request.requestHeaders), ByteArray(0))
                    // An empty body (a 204) is answered here too; left to the WebView, the request
                    // would reach the local server a second time.
                    apiResponse.data.let { body ->
                        val mimeType = apiResponse.mimeType
                        val statusCode = apiResponse.statusCode
                        val statusText = getHttpStatusText(statusCode)
                        val headers = apiResponse.headers
                        // The MIME type is passed to WebResourceResponse as its own argument, so
                        // these two entries are dropped from the map handed over as response
                        // headers.
                        headers.remove("Content-Type")
                        headers.remove("Content-Length")

                        // Some responses require special handling in the case of Content-Range responses
                        var inputStream: InputStream? = null
                        // For a header such as "bytes 100-199/1000", the space split gives
                        // ["bytes", "100-199/1000"] and the dash split gives a start of 100. The
                        // body is then copied to offset 100 of a zero-filled array 100 + body.size
                        // long, so the data sits at the byte positions it covers. A start of 0 or
                        // a malformed header keeps the plain body, and a non-numeric start throws
                        // and is caught below.
                        if (headers.containsKey("Content-Range")) {
                            val contentRange = headers["Content-Range"]!!
                            val bytesRange = contentRange.split(" ").dropLastWhile { it.isEmpty() }
                            if (bytesRange.size == 2 && bytesRange[0] == "bytes") {
                                val byteRange = bytesRange[1].split("-").dropLastWhile { it.isEmpty() }
                                if (byteRange.isNotEmpty()) {
                                    val startingByteIndex = byteRange[0].toInt()
                                    if (startingByteIndex > 0) {
                                        val newBody = ByteArray(startingByteIndex + body.size)
                                        System.arraycopy(body, 0, newBody, startingByteIndex, body.size)
                                        inputStream = ByteArrayInputStream(newBody)
                                    }
                                }
                            }
                        }
                        inputStream = inputStream ?: ByteArrayInputStream(body)
                        // The charset is always reported as UTF-8, and the status text comes from
                        // getHttpStatusText.
                        return WebResourceResponse(mimeType, "UTF-8", statusCode, statusText, headers, inputStream)
                    }
                } catch (ex: Exception) {
                    logger.e(ex) { "PerformRequest failed for $method URL: $urlStr" }
                }
            }
        } else {
            logger.w { "Not intercepting $method request for URL:[$urlStr]" }
        }
        // Reached whenever the request was not answered above, so the WebView loads it itself.
        return super.shouldInterceptRequest(view, urlStr)
    }

    /**
     * Returns true, cancelling the load, for exactly the base URL plus "/#", and false for any
     * other URL on the local server so the WebView loads it. Every other URL is handed to the
     * system with ACTION_VIEW and true is returned. When no activity takes the intent, a toast is
     * shown, with its own message for mailto: links.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (URLUtil.isNetworkUrl(url)) {
            if (url.startsWith(httpServerBaseURL)) {
                // Block http://127.0.0.1:<port>/#, let other local URLs load.
                return url == getURLForPath("/#")
            }
        }
        BaseMainActivity.sharedInstance.apply {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
            } catch (ex: Exception) {
                logger.e(ex) { "Failed to handle external URL [$url]" }
                if (url.startsWith("mailto:")) {
                    Toast.makeText(
                        this,
                        getString(resourceIdentifiers.messageNoEmailClientsAvailable),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        this,
                        getString(resourceIdentifiers.messageDeviceUnableToHandleLink),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        return true
    }

    class WebViewInterface(private val context: Context, private val windowId: Int) {

        /**
         * Target of the injected window.open. A string with a colon that does not begin with
         * "http", such as "tel:123", goes straight to the system, and a relative path such as
         * "/help" becomes the base URL plus "/help". URLs ending in .pdf or containing /pdfs/ are
         * downloaded and offered to a PDF viewer. Other local URLs open as a popup, and the rest
         * go to OpenExternalURL.
         */
        @JavascriptInterface
        fun open(urlStr: String, name: String, specs: String?) {
            val activity = BaseMainActivity.sharedInstance

            // URLs with a non-HTTP scheme are handed to the system.
            if (urlStr.contains(":") && !urlStr.startsWith("http")) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, urlStr.toUri()))
                return
            }

            val url = if (!URLUtil.isValidUrl(urlStr)) {
                getURLForPath(urlStr)
            } else {
                urlStr
            }

            if (url.endsWith(".pdf") || url.contains("/pdfs/")) {
                // Download the PDF and try to open it natively; otherwise fall back to the browser
                try {
                    val myUrl = URL(url)
                    val connection = myUrl.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connect()
                    // The file is named after the last path segment, and an existing copy is
                    // removed first so the download starts from an empty file.
                    val fileName = url.substring(url.lastIndexOf("/") + 1)
                    val file = File(context.externalCacheDir, fileName)
                    if (file.exists()) {
                        file.delete()
                    }
                    file.deleteOnExit()

                    // The streams are closed and the connection let go also when a read or write fails.
                    try {
                        // Copies the response 1 KB at a time into the cache file; use closes both
                        // streams when the copy ends or throws.
                        FileOutputStream(file).use { fileOutput ->
                            connection.inputStream.use { inputStream ->
                                var downloadPercentProgress = 0
                                var downloadProgress: Long = 0
                                val data = ByteArray(1024)
                                var byteCount = 0
                                val contentLength = connection.contentLength
                                while ((inputStream.read(data).also { byteCount = it }) != -1) {
                                    downloadProgress += byteCount.toLong()
                                    val percentCurrent = (downloadProgress.toInt() * 100) / contentLength
                                    if (percentCurrent % 10 == 0) {
                                        if (downloadPercentProgress != percentCurrent) {
                                            downloadPercentProgress = percentCurrent
                                        }
                                    }
                                    fileOutput.write(data, 0, byteCount)
                                }
                            }
                        }
                    } finally {
                        connection.disconnect()
                    }

                    // The cache file is shared through a FileProvider whose authority is the
                    // package name plus ".fileprovider", and the viewer is granted read permission
                    // on it.
                    val uriPath = FileProvider.getUriForFile(context, context.applicationContext.packageName + ".fileprovider", file)
                    val pdfIntent = Intent(Intent.ACTION_VIEW)
                    pdfIntent.setDataAndType(uriPath, "application/pdf")
                    pdfIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    val pm = activity.packageManager
                    // The chooser is started only when some activity handles application/pdf, and
                    // it runs on a separate single-thread executor while this thread waits at most
                    // 5 seconds. Any result other than true, including a timeout, falls through to
                    // opening the URL externally, as does an IOException during the download.
                    if (pdfIntent.resolveActivity(pm) != null) {
                        val executor = Executors.newSingleThreadExecutor()
                        val result = executor.submit(Callable {
                            val chooser = Intent.createChooser(pdfIntent, "Open File")
                            try {
                                activity.startActivity(chooser)
                                return@Callable true
                            } catch (ex: ActivityNotFoundException) {
                                logger.e(ex) { "Failed to start activity to open PDF" }
                                return@Callable false
                            }
                        })
                        var status: Boolean? = false
                        try {
                            status = result.get(5, TimeUnit.SECONDS)
                        } catch (e: TimeoutException) {
                            logger.w(e) { "Failed to open PDF file natively" }
                        } catch (e: InterruptedException) {
                            logger.w(e) { "Failed to open PDF file natively" }
                        } catch (e: ExecutionException) {
                            logger.w(e) { "Failed to open PDF file natively" }
                        }
                        // shutdownNow also interrupts the task if it is still running after the
                        // wait.
                        executor.shutdownNow()
                        if (status == true) {
                            return
                        }
                    }
                } catch (e: IOException) {
                    logger.e(e) { "Failed to open PDF file natively." }
                }
                logger.d { "Attempting to open PDF file in browser" }
                activity.osHandler.OpenExternalURL(url)
            } else {
                // Local URLs open in a popup window. A specs string of "width=400,height=300"
                // yields {width=400, height=300}; an entry with no "=" is dropped, and a later
                // duplicate key replaces an earlier one.
                if (url.startsWith(httpServerBaseURL)) {
                    val features = HashMap<String, String>()
                    if (specs != null) {
                        for (feature in specs.split(",").dropLastWhile { it.isEmpty() }) {
                            val pos = feature.indexOf("=")
                            if (pos >= 0) {
                                val key = feature.substring(0, pos)
                                val value = feature.substring(pos + 1)
                                features[key] = value
                            }
                        }
                    }
                    activity.openPopup(name, url, features)
                } else {
                    activity.osHandler.OpenExternalURL(url)
                }
            }
        }

        /**
         * Runs a page's request through getResponse, with headers parsed from a JSON object string
         * and the body sent as UTF-8 bytes. The reply is a JSON string holding status, headers
         * (itself a JSON string, not an object), the absolute url and the body decoded as UTF-8.
         * Null comes back only when that encoding fails.
         */
        @JavascriptInterface
        fun fetch(method: String, path: String, headersString: String, body: String): String? {
            logger.d { "$method $path\n$body" }

            val headers = getMapFromJson(headersString)
            val url = getURLForPath(path)

            val apiResponse = getResponse(method, url, headers, body.toByteArray())
            try {
                val responseJson = JSONObject()
                val headersJson = JSONObject()
                for ((key, value) in apiResponse.headers) {
                    headersJson.put(key, value)
                }
                responseJson.put("status", apiResponse.statusCode)
                responseJson.put("headers", headersJson.toString())
                responseJson.put("url", getURLForPath(path))
                responseJson.put("body", String(apiResponse.data))
                return responseJson.toString()
            } catch (e: JSONException) {
                logger.e(e) { "Failed to JSON-encode response data for path: $path" }
            }
            return null
        }

        @JavascriptInterface
        fun appBack() {
            BaseMainActivity.sharedInstance.goBack()
        }

        @JavascriptInterface
        fun closePopups() {
            BaseMainActivity.sharedInstance.closePopups()
        }

        /**
         * Target of the injected offlineHandleRouteUpdate, logging a page hit for this window.
         * Nothing happens while kmmCore or its session logger is null, and failures are only
         * logged.
         */
        @JavascriptInterface
        fun trackPath(path: String) {
            try {
                Core.kmmCore?.sessionLoggerService?.logPageHit(windowId, path)
            } catch (e: Exception) {
                logger.e(e) { "Failed to track page hit on window:[$windowId] for path:[$path]" }
            }
        }

        /**
         * Flattens a JSON object into string pairs. For example,
         * {"a":"x","b":["y","z"],"c":3,"d":true,"e":null} gives a=x, b=y, c=3, d=true and e as an
         * empty string. Only the first element of an array is kept, and only when it is a string.
         * An empty input returns an empty map, and on malformed input the pairs read before the
         * error are kept.
         */
        fun getMapFromJson(json: String): HashMap<String, String> {
            val map = HashMap<String, String>()
            if (json.isEmpty()) {
                return map
            }
            JsonReader(StringReader(json)).apply {
                try {
                    beginObject()
                    while (hasNext()) {
                        val name = nextName()
                        var value = ""
                        when (peek()) {
                            JsonToken.STRING -> {
                                value = nextString()
                            }
                            JsonToken.BEGIN_ARRAY -> {
                                beginArray()
                                if (hasNext() && peek() == JsonToken.STRING) {
                                    value = nextString()
                                }
                                // Further values are consumed, or endArray would throw.
                                while (hasNext()) skipValue()
                                endArray()
                            }
                            JsonToken.NUMBER -> value = nextString()
                            JsonToken.BOOLEAN -> value = nextBoolean().toString()
                            // Any other value is consumed, so the next name can be read.
                            else -> skipValue()
                        }
                        map[name] = value
                    }
                    endObject()
                } catch (e: IOException) {
                    logger.e(e) { "Failed to parse JSON value:\n$json" }
                } catch (e: IllegalStateException) {
                    logger.e(e) { "Failed to parse JSON value due to an unexpected format:\n$json" }
                } finally {
                    try {
                        close()
                    } catch (e: IOException) {
                        logger.e(e) { "Failed to close JSON reader" }
                    }
                }
            }
            return map
        }
    }

    companion object {
        /** Hostname for communicating with the core Android app */
        private const val URL_HOST_ONLY = "127.0.0.1"

        /** http://127.0.0.1 */
        internal const val URL_HOST = "http://$URL_HOST_ONLY"

        /** Name of the JS interface used for communicating between the [WebView] and the core Android [MainActivity][BaseMainActivity]. */
        val jsInterfaceName = "Android" // exposed through Javascript - don't change.

        /**
         * Initialised on first use of the companion object, which starts the server through
         * getHttpServer, so BaseMainActivity.sharedInstance must already be set by then.
         */
        private var sHttpServer: CoreHttpServer? = getHttpServer()

        /** *** http://127.0.0.1:<port>  *** */
        val httpServerBaseURL by lazy { "$URL_HOST:$httpServerPort" }

        /**
         * Returns the running server, creating it when sHttpServer is null. It first tries
         * CoreHttpServer(true, ...), meant for the last used port; if start throws IOException,
         * that server is stopped and CoreHttpServer(false, ...) is tried on a random port. A
         * second failure becomes a RuntimeException. The cleartext check below runs on every call,
         * including each read of httpServerPort.
         */
        private fun getHttpServer(): CoreHttpServer {
            if (sHttpServer == null) {
                val activity = BaseMainActivity.sharedInstance
                try {
                    // Try starting on the last used port
                    sHttpServer = CoreHttpServer(true, activity)
                    sHttpServer!!.start(activity)
                } catch (ex: IOException) {
                    logger.w(ex) { "Failed to start HTTP server on last used port" }
                    // If that failed, then stop the original HTTP server (if it was created)
                    if (sHttpServer != null) {
                        sHttpServer!!.stop()
                        sHttpServer = null
                    }
                }

                // Try starting on a random port
                if (sHttpServer == null) {
                    logger.w { "Will now try to start HTTP server on a random port..." }
                    try {
                        sHttpServer = CoreHttpServer(false, activity)
                        sHttpServer!!.start(activity)
                    } catch (ex: IOException) {
                        logger.w(ex) { "Failed to start HTTP server on a random port" }
                        // If even that fails, then this app is doomed.
                        throw RuntimeException(ex)
                    }
                }
            }
            // On Android 9 and later, in debug, "Debug" or "QA" builds, this throws an
            // AssertionError when cleartext traffic is allowed neither globally nor for 127.0.0.1.
            // The local server speaks plain HTTP.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val buildConfig = BaseMainActivity.sharedInstance.buildConfig
                if (buildConfig.debug || buildConfig.name == "Debug" || buildConfig.name == "QA") {
                    val policy: NetworkSecurityPolicy = NetworkSecurityPolicy.getInstance()
                    if (!policy.isCleartextTrafficPermitted && !policy.isCleartextTrafficPermitted(URL_HOST_ONLY)) {
                        throw AssertionError("Non HTTPS requests must be enabled on $URL_HOST_ONLY for local API to work.")
                    }
                }
            }
            return sHttpServer!!
        }

        /**
         * Shared request path for intercepted loads and for JavaScript fetch. The method string is
         * mapped to a DjinniCSIApiRequestMethod, and the core API is asked first. A 501 from the
         * core sends the request on to the v2 core, with the path and query split out of the
         * absolute URL.
         */
        internal fun getResponse(methodStr: String?, url: String?, headers: HashMap<String, String>, body: ByteArray): ApiResponseWrapper {
            CrashReporter.logMessage("${methodStr ?: "-"} ${url ?: "-"}")

            val method = methodStr.toDjinniCSIApiRequestMethod()
            // A POST whose url is exactly "/api/mcqSessions" or "/api/practiceTests" counts one
            // rater event while the device is online. The rater calls are posted to the UI thread.
            if (url != null &&
                method == DjinniCSIApiRequestMethod.POST && (url == "/api/mcqSessions" || url == "/api/practiceTests")
            ) {
                val activity = BaseMainActivity.sharedInstance
                if (activity.osHandler.IsOnline()) {
                    activity.runOnUiThread {
                        activity.rater?.apply {
                            incrementEvent()
                            showIfMeetsConditions(activity)
                        }
                    }
                }
            }
            // A relative url such as "/api/x" becomes the base URL plus "/api/x" so that URL can
            // parse it; the core request below still receives url as given.
            val urlFixed = if (url != null && !url.startsWith("http")) getURLForPath(url) else url
            val parsedUrl = if (urlFixed == null) null else URL(urlFixed)

            val req = DjinniCSIApiRequest(method, url, headers, body)

            // First request for a core app endpoint
            var res = DjinniCSIApi.PerformRequest(req)

            if (res.statusCode == 501) {
                // Request for a v2 endpoint
                val kmmCore = Core.kmmCore!!
                // Each header value becomes a one-element list. If v2 also answers 501, the core's
                // 501 response is kept.
                val v2Res = kmmCore.performRequest(
                    Request(
                        method = method.toRequestMethod(),
                        path = parsedUrl?.path ?: "",
                        query = parsedUrl?.query ?: "",
                        headers = headers.mapValues { (_, value) -> listOf(value) },
                        body = body
                    )
                )

                if (v2Res.status.value != 501) {
                    res = Response.toDjinniCSIApiResponse(v2Res)
                }
            }

            // For HTML, every "</body>" is replaced by the script followed by "</body>". The
            // script routes window.open and route updates to WebViewInterface and wraps fetch
            // results in Promise.resolve. A page without "</body>" is returned unchanged.
            if (res.mimeType == "text/html") {
                val script = ("""
                    <script>
                           var oldFetch = window.fetch;
                           window.fetch = function(path, init) {
                                   return Promise.resolve(oldFetch(path, init));
                           }
                           window.open = function(url, name, properties) {
                               $jsInterfaceName.open(url, name, properties);
                           };
                           window.offlineHandleRouteUpdate = function(path) {
                               $jsInterfaceName.trackPath(path);
                           };
                    </script>
                    </body>""".trimIndent())

                return ApiResponseWrapper(
                    res,
                    res.dataOut.toString(Charsets.UTF_8).replace("</body>", script).toByteArray(Charsets.UTF_8)
                )
            }

            return ApiResponseWrapper(res)
        }

        fun getURLForPath(path: String): String {
            return "%s%s".format(httpServerBaseURL, path)
        }

        /**
         * Calls getHttpServer on every read, so the first read may start the server.
         */
        val httpServerPort: Int
            get() = getHttpServer().listeningPort

        /**
         * Registers a new WebViewInterface for this WebView under jsInterfaceName, the name the
         * injected script calls.
         */
        fun setupWebview(webView: WebView, windowId: Int) {
            val context = webView.context
            webView.addJavascriptInterface(WebViewInterface(context, windowId), jsInterfaceName)
        }
        /**
         * Maps the statuses the local API returns to reason phrases. Any other code gets "-",
         * which keeps the phrase passed to WebResourceResponse non-empty.
         */
        private fun getHttpStatusText(status:Int): String {
            return when(status){
                200 -> {
                    "OK"
                }
                204 -> {
                    "No Content"
                }
                206 -> {
                    "Partial Content"
                }
                401 -> {
                    "Unauthorized"
                }
                500 -> {
                    "Server Error"
                }
                501 -> {
                    "Not Implemented"
                }
                else -> { "-" }
            }
        }
    }
}
