package com.talvanix.android.services

import android.os.Handler
import android.os.Looper
import com.talvanix.android.BaseMainActivity
import com.talvanix.android.webview.CustomWebviewClient
import com.talvanix.core.DjinniCSIView

class AndroidViewInterface : DjinniCSIView() {
    override fun ExecuteJavascript(script: String) {
        // The web view is fetched on the calling thread; only the evaluation moves to the main
        // thread, where WebView calls must run.
        val wv = BaseMainActivity.sharedInstance.webView

        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Already on main thread - execute immediately
            wv.evaluateJavascript(script, null)
        }
        else {
            // Post to main thread handler and return immediately
            Handler(Looper.getMainLooper()).post {
                wv.evaluateJavascript(script, null)
            }
        }
    }

    override fun OpenPath(path: String) {
        // The path is resolved before the thread check, so both branches load the same URL.
        val fullPath = CustomWebviewClient.getURLForPath(path)
        val wv = BaseMainActivity.sharedInstance.webView

        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Already on main thread - execute immediately
            wv.loadUrl(fullPath)
        }
        else {
            // Post to main thread handler and return immediately
            Handler(Looper.getMainLooper()).post {
                wv.loadUrl(fullPath)
            }
        }
    }

    /**
     * The real screenshot result is only returned when called on the main thread; otherwise the
     * caller gets true before the save has run.
     */
    override fun SaveScreenshot(path: String): Boolean {
        val wv = BaseMainActivity.sharedInstance.webView
        return if (Looper.myLooper() == Looper.getMainLooper()) {
            // Already on main thread - execute immediately and return result
            wv.saveScreenshot(path)
        }
        else {
            // Post to main thread handler and return immediately
            Handler(Looper.getMainLooper()).post {
                wv.saveScreenshot(path)
            }
            true  // Async operation, optimistically return true
        }
    }
}
