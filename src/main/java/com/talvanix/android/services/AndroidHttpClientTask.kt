/*
 * Runs one HTTP request per instance, either on a new thread or on the caller's thread, and
 * delivers the body in memory or writes it to a file that a later request can resume with a Range
 * header. resume starts the work once; its runnable calls request, which opens the
 * HttpURLConnection, picks a plain, gzip or error stream, and copies it chunk by chunk into a byte
 * buffer or a FileOutputStream. The runnable then turns the outcome into a
 * DjinniCSIHttpClientResponse for onFinish. During the copy, reportProgress records each chunk in
 * a ring buffer that calculateBytesPerSec turns into a speed. cancel sets a flag and interrupts
 * requestThread, and request checks both at its polling points.
 */
package com.talvanix.android.services

import android.os.Handler
import com.talvanix.android.utils.logger
import com.talvanix.android.webview.asString
import com.talvanix.core.DjinniCSIHttpClientControl
import com.talvanix.core.DjinniCSIHttpClientProgress
import com.talvanix.core.DjinniCSIHttpClientRequestMethod
import com.talvanix.core.DjinniCSIHttpClientResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * An empty body means nothing is written to the connection, and a null destinationPath means the
 * response body is returned in memory instead of being written to a file.
 */
class AndroidHttpClientTask(
    private val method: DjinniCSIHttpClientRequestMethod,
    val url: String,
    private val headers: HashMap<String, String>,
    private val body: ByteArray,
    val destinationPath: String?,
    private val requestCallback: DjinniCSIHttpClientProgress): DjinniCSIHttpClientControl() {

    companion object {
        /**
         * Each read and write moves at most 16 KiB, and in the progress loop each chunk becomes
         * one speed sample.
         */
        private const val READ_CHUNK_SIZE = 1024 * 16
        /**
         * Capacity of the sample ring; once it is full, reportProgress drops the oldest sample
         * before adding a new one.
         */
        private const val MAX_SAMPLES_FOR_SPEED_CALCULATION = 500
        /**
         * Only samples younger than this window count toward the speed.
         */
        private const val SAMPLES_MAX_TIME_INTERVAL_MS = 5_000
        /**
         * A speed computed less than this long ago is returned again without recomputing it.
         */
        private const val CACHED_SPEED_MAX_AGE_MS = 200
        private const val CONNECTION_TIMEOUT = 15_000
        private const val READ_TIMEOUT = 30_000
        /**
         * Cancellation is checked at most about once per this interval while the body is read, not
         * after every chunk.
         */
        private const val CANCEL_CHECK_INTERVAL = 500
    }

    /**
     * Makes resume a one-shot: a second resume or resumeAndWait does nothing.
     */
    private var started = false
    // Read by the request thread at its polling points, so a cancel is seen even when its
    // interrupt came before the thread was known.
    @Volatile private var cancelled = false
    /**
     * sampleDates and sampleBytes are parallel rings holding the time and byte delta of each
     * chunk; sampleBaseIndex is the oldest live slot and sampleCount the number of live slots, so
     * the next write goes to (base + count) % size.
     */
    private val sampleDates = LongArray(MAX_SAMPLES_FOR_SPEED_CALCULATION)
    private val sampleBytes = LongArray(MAX_SAMPLES_FOR_SPEED_CALCULATION)
    private var sampleBaseIndex = 0
    private var sampleCount = 0
    /**
     * Running total at the previous sample, so each new sample stores only the bytes added since
     * then.
     */
    private var lastBytesRead = 0L
    /**
     * Kept equal to the sum of sampleBytes over the live slots, so the speed needs no loop over
     * the ring.
     */
    private var totalBytesInSample = 0L
    /**
     * -1 marks that no speed has been cached yet.
     */
    private var cachedBytesPerSec: Long = -1
    private var cachedBytesPerSecTime: Long = 0
    /**
     * Set by resume before the request runs, interrupted by cancel, and checked by reportProgress
     * before posting to a handler.
     */
    private var requestThread: Thread? = null

    private fun calculateBytesPerSec(): Long {
        // Removes samples older than SAMPLES_MAX_TIME_INTERVAL_MS, and returns bytes per second as a number.

        if (sampleCount == 0) {
            // -1 tells the callback that the speed is not yet known.
            return -1
        }

        val nowTime = System.currentTimeMillis()

        // Within 200 ms of the last calculation, the cached value is returned even if more samples
        // have arrived since.
        if (cachedBytesPerSec >= 0 && nowTime - cachedBytesPerSecTime < CACHED_SPEED_MAX_AGE_MS) {
            return cachedBytesPerSec
        }

        // Samples are appended in time order, so eviction walks from the oldest and stops at the
        // first one still inside the window; a slot whose time is 0 is never evicted by age.
        var oldSampleTime: Long
        do {
            oldSampleTime = sampleDates[sampleBaseIndex]
            if (oldSampleTime != 0L && nowTime - oldSampleTime > SAMPLES_MAX_TIME_INTERVAL_MS) {
                totalBytesInSample -= sampleBytes[sampleBaseIndex]
                sampleBaseIndex = ++sampleBaseIndex % sampleDates.size
                sampleCount--
            } else {
                break
            }
        } while (sampleCount != 0)

        // With one sample left there is no span to divide by, so the speed stays unknown.
        if (sampleCount < 2) {
            return -1
        }

        // The span runs from the oldest kept sample to now. With samples of 16384 bytes at 1000
        // and 2000 ms and now at 3000 ms, this gives 32768 * 1000 / 2000 = 16384 bytes per second.
        // A zero span yields 0.
        val timeInSample = nowTime - sampleDates[sampleBaseIndex]
        val result = if (timeInSample != 0L) totalBytesInSample * 1000 / timeInSample else 0L
        cachedBytesPerSec = result
        cachedBytesPerSecTime = nowTime
        return result
    }

    override fun resume() {
        resume(false)
    }

    override fun resumeAndWait() {
        resume(true)
    }

    /**
     * Repeated calls only log again; the flag makes the interrupt happen once.
     */
    override fun cancel() {
        logger.i { "Cancelling download of URL: ${this.url}" }
        if (cancelled) {
            return
        }
        cancelled = true
        // The interrupt, or the flag when it came too early, is seen only at the polling points
        // inside request.
        requestThread?.interrupt()
    }

    /**
     * After a cancel, resume does nothing and neither onStart nor onFinish is called.
     */
    private fun resume(isSynchronous:Boolean) {
       if (started || cancelled) {
           return
       }

        started = true

        logger.d { "Starting download of URL: ${this.url} ${if (isSynchronous) "" else "a"}synchronously" }

        // onStart is called on the caller's thread before any network work, even in the
        // asynchronous case.
        requestCallback.onStart()

        // A null result means request has already called onFinish itself, so the runnable skips
        // it. A cancelled or streamless request yields a result with status 0 and no data, and
        // onFinish is still called with it.
        val runnable = Runnable {
            val result = this.request(this.destinationPath, null, requestCallback)
            if (result != null) {
                val status = result.statusCode
                val headers = result.headers
                // For file downloads the content lives on disk, so the response data is empty.
                val data = if (this.destinationPath == null) {
                    if (result.outputStream != null) (result.outputStream as ByteArrayOutputStream).toByteArray() else ByteArray(0)
                }
                else {
                    ByteArray(0)
                }

                val response = DjinniCSIHttpClientResponse(status, headers, data)

                // This closes the destination file, whose stream request left open.
                if (result.outputStream != null) {
                    try {
                        result.outputStream!!.close()
                    }
                    catch (e: IOException) {
                        logger.w(e) { "Error closing output stream for request to URL: ${this.url}" }
                    }
                }
                // For file downloads, the logged size is the whole file on disk, including bytes
                // from earlier partial downloads.
                logger.d { "Finished download of URL: ${this.url} (status: ${response.statusCode} bytes: ${if (this.destinationPath == null) {response.data.size.toString()} else File(this.destinationPath).length().toString()})"}

                requestCallback.onFinish(response)
            }
        }

        // In the synchronous case the caller's own thread becomes requestThread, so a cancel from
        // another thread interrupts the caller.
        if (isSynchronous) {
            this.requestThread = Thread.currentThread()
            runnable.run()
        }
        else {
            this.requestThread = Thread(runnable)
            requestThread!!.start()
        }
    }

    /**
     * The no-argument form stands for "no usable response": status 0, no headers, success false
     * and no stream.
     */
    private inner class HTTPRequestResult {
        internal var statusCode: Short = 0
        internal var headers = HashMap<String, String>()
        internal var success = false
        internal var outputStream: OutputStream? = null

        constructor()

        constructor(statusCode: Short, headers: HashMap<String, String>, success: Boolean, outputStream: OutputStream?) {
            this.statusCode = statusCode
            this.headers = headers
            this.success = success
            this.outputStream = outputStream
        }
    }

    /**
     * In the progress path, a non-null progressHandler makes reportProgress post progress to it
     * while the request thread is alive; from resume the handler is null and the callback is
     * requestCallback.
     */
    private fun request(destinationPath: String?, progressHandler: Handler?, progressCallback: DjinniCSIHttpClientProgress?): HTTPRequestResult? {
        fun closeInput(input: InputStream) {
            try {
                input.close()
            } catch (e: IOException) {
                logger.e(e) { "Failed to close input stream for HTTP request to URL: $url" }
            }
        }

        // Resets the speed samples so they describe only this request.
        this.clear()

        // An existing destination file's length becomes the resume point; with 1000 bytes on disk
        // the request asks for "bytes=1000-".
        var rangeStart = 0
        if (destinationPath != null) {
            val dest = File(destinationPath)
            if (dest.exists()) {
                rangeStart = dest.length().toInt()
            }
        }

        val responseHeaders = HashMap<String, String>()
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            val urlObject = URL(this.url)
            val connection = urlObject.openConnection() as HttpURLConnection
            connection.readTimeout = READ_TIMEOUT
            connection.connectTimeout = CONNECTION_TIMEOUT
            connection.useCaches = false
            connection.requestMethod = method.asString()

            for (requestEntry in headers.entries) {
                connection.setRequestProperty(requestEntry.key, requestEntry.value)
            }

            if (rangeStart > 0) {
                connection.setRequestProperty("Range", "bytes=$rangeStart-")
            }

            // The body is written before connect, so sending it already opens the connection.
            if (this.body.isNotEmpty()) {
                connection.doOutput = true
                val os = connection.outputStream
                os.write(body)
                os.close()
            }
            else {
                connection.doInput = true
            }

            connection.connect()

            // The status line has a null key and is skipped; for repeated headers getHeaderField
            // keeps only the last value, and empty values are dropped.
            connection.headerFields?.let { fields ->
                for (headerEntry in fields.entries) {
                    val headerName = headerEntry.key ?: continue
                    val headerValue = connection.getHeaderField(headerName) ?: continue

                    if (headerValue.isNotEmpty()) {
                        responseHeaders[headerName] = headerValue
                    }
                }
            }

            // Gzip decoding applies only to in-memory bodies, so a file download stores the bytes
            // as received.
            val contentEncoding = if (destinationPath == null) connection.getHeaderField("Content-Encoding") else null
            inputStream = if (contentEncoding != null && contentEncoding.equals("gzip", ignoreCase = true)) {
                // An error status's body comes from errorStream (null when there is none).
                (if (connection.responseCode >= 400) connection.errorStream else connection.inputStream)?.let { GZIPInputStream(it) }
            }
            else {
                null
            }

            if (inputStream == null) {
                try {
                    inputStream = connection.inputStream
                } catch (e: IOException) {
                    // HttpURLConnection throws on the input stream for error statuses. The error
                    // body is then read from errorStream instead, or is empty when the status came
                    // without one.
                    try {
                        // With no error stream, an error status still gets an empty stream; a
                        // status below 400 leaves the stream null.
                        inputStream = connection.errorStream ?: ByteArrayInputStream(ByteArray(0)).takeIf { connection.responseCode >= 400 }
                    } catch (ex: Exception) {
                        logger.v { "Request had an empty response and status ${connection.responseCode}" }
                    }
                }
            }

            // A request with no stream at all ends with the empty result (status 0).
            if (inputStream == null) {
                logger.v { "No stream available for request - possibly a network error." }
                return HTTPRequestResult()
            }

            // First cancellation check, before any body byte is read; Thread.interrupted also
            // clears the interrupt flag.
            if (Thread.interrupted() || cancelled) {
                closeInput(inputStream)

                return HTTPRequestResult()
            }

            val statusCode = connection.responseCode

            if (destinationPath == null) {
                outputStream = ByteArrayOutputStream()
            }
            else {
                val dest = File(destinationPath)
                try {
                    // Parent directories are created only for a new file; if mkdirs fails,
                    // FileOutputStream then throws and the catch below handles it.
                    if (!dest.exists()) {
                        val parent = dest.parentFile
                        if (parent != null) {
                            if (!parent.exists() && !parent.mkdirs()) {
                                logger.e { "Failed to set up directory for download at: $destinationPath for URL: $urlObject" }
                            }
                        }
                    }
                    else if (rangeStart > 0) {
                        // An error answer to the range, such as a 416 for a file that is already
                        // whole, leaves the file as it is.
                        if (statusCode >= 400) {
                            closeInput(inputStream)
                            return HTTPRequestResult(statusCode.toShort(), responseHeaders, true, null)
                        }
                        // Reset range if the server didn't answer with partial content
                        if (statusCode != 206) {
                            // A server that answers a range request with anything but 206 sends
                            // the whole body, so the file is truncated and written from the start.
                            rangeStart = 0
                        }
                    }

                    outputStream = if (rangeStart > 0) {
                        FileOutputStream(destinationPath, true)
                    }
                    else {
                        FileOutputStream(destinationPath)
                    }
                }
                catch (e: FileNotFoundException) {
                    logger.e(e) { "Failed to set up download destination at path: $destinationPath for URL: $urlObject" }

                    // Here onFinish is called with status 0 inside request, and null is returned
                    // so that the runnable does not call it a second time.
                    this.requestCallback.onFinish(DjinniCSIHttpClientResponse(0, HashMap(), ByteArray(0)))
                    closeInput(inputStream)

                    return null
                }
            }

            val buf = ByteArray(READ_CHUNK_SIZE)
            if (progressCallback == null) {
                // Starting at 0 makes the first chunk always check; later checks wait until the
                // clock passes the stored time, which is the check time plus 500 ms.
                var previousCancelCheckTime = 0L
                while (true) {
                    val numRead = inputStream.read(buf)
                    if (numRead == -1) {
                        break
                    }

                    outputStream.write(buf, 0, numRead)

                    val now = System.currentTimeMillis()
                    if (now > previousCancelCheckTime) {
                        if (Thread.interrupted() || cancelled) {
                            closeInput(inputStream)
                            outputStream.close()

                            return HTTPRequestResult()
                        }

                        previousCancelCheckTime = now + CANCEL_CHECK_INTERVAL
                    }
                }
            }
            else {
                // For a 206 answer the content length counts only the remaining bytes, so the
                // total adds rangeStart: 1000 bytes on disk plus 4000 sent gives 5000. An unknown
                // length is reported as -1.
                val contentLength = connection.contentLength
                val downloadSize = if (contentLength < 0) {
                    -1
                }
                else {
                    contentLength + rangeStart
                }

                // Progress counts the bytes already on disk, so a resumed download starts its
                // report at rangeStart.
                var currentSize = rangeStart.toLong()
                // Bytes already on disk are no sample of this download's speed.
                lastBytesRead = currentSize
                var previousCancelCheckTime = 0L
                while (true) {
                    val numRead = inputStream.read(buf, 0, READ_CHUNK_SIZE)
                    if (numRead == -1) {
                        break
                    }

                    outputStream.write(buf, 0, numRead)

                    currentSize += numRead

                    this.reportProgress(progressHandler, progressCallback, currentSize, downloadSize.toLong())

                    val now = System.currentTimeMillis()
                    if (now > previousCancelCheckTime) {
                        if (Thread.interrupted() || cancelled) {
                            closeInput(inputStream)
                            outputStream.close()

                            return HTTPRequestResult()
                        }

                        previousCancelCheckTime = now + CANCEL_CHECK_INTERVAL
                    }
                }
            }

            // The output stream stays open in the result; the runnable reads the bytes from it and
            // closes it.
            outputStream.flush()

            // Here's the value returned when the request was successful.
            val result = HTTPRequestResult(statusCode.toShort(), responseHeaders, true, outputStream)

            closeInput(inputStream)

            return result
        }
        catch (e: MalformedURLException) {
            logger.e(e) { "Requested malformed URL: $url" }

            val result = HTTPRequestResult(400, responseHeaders, false, outputStream)
            if (inputStream != null) {
                closeInput(inputStream)
            }

            return result
        }
        catch (e: IOException) {
            logger.e(e) { "Request failed for URL: $url" }

            val result = HTTPRequestResult(500, responseHeaders, false, outputStream)
            if (inputStream != null) {
                closeInput(inputStream)
            }

            return result
        }
        catch (e: Throwable) {
            if (inputStream != null) {
                closeInput(inputStream)
            }
            throw e
        }
    }

    /**
     * The arrays keep stale values, but with sampleCount at 0 no slot is read until it is written
     * again.
     */
    private fun clear() {
        sampleBaseIndex = 0
        sampleCount = 0
        lastBytesRead = 0
        totalBytesInSample = 0
        cachedBytesPerSec = 0
        cachedBytesPerSecTime = 0
    }

    private fun reportProgress(progressHandler: Handler?, progressCallback: DjinniCSIHttpClientProgress, bytesDownloaded: Long, bytesTotal: Long) {
        // Makes room in a full ring by dropping the oldest sample and its bytes from the running
        // total.
        while (sampleCount >= sampleDates.size) {
            totalBytesInSample -= sampleBytes[sampleBaseIndex]
            sampleBaseIndex = ++sampleBaseIndex % sampleDates.size
            --sampleCount
        }

        val deltaBytes = bytesDownloaded - lastBytesRead
        val insertIndex = (sampleBaseIndex + sampleCount) % sampleDates.size
        sampleDates[insertIndex] = System.currentTimeMillis()
        sampleBytes[insertIndex] = deltaBytes
        ++sampleCount
        totalBytesInSample += deltaBytes

        lastBytesRead = bytesDownloaded

        val bytesPerSec = this.calculateBytesPerSec()

        // The handler is used only while the request thread is alive; otherwise the callback runs
        // directly on the current thread.
        if (progressHandler != null && requestThread!!.isAlive) {
            progressHandler.post { progressCallback.onProgress(bytesTotal, bytesDownloaded, bytesPerSec) }
        }
        else {
            progressCallback.onProgress(bytesTotal, bytesDownloaded, bytesPerSec)
        }
    }
}
