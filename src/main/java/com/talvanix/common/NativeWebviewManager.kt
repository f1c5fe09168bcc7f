/*
 * Forwards page loads and JavaScript calls to a web view, posting each onto the main dispatcher so
 * callers on any thread return at once.
 */
package com.talvanix.common

import com.talvanix.android.webview.BKRWebView
import com.talvanix.android.webview.CustomWebviewClient
import com.talvanix.common.os.WebviewManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object NativeWebviewManager : WebviewManager {

    /**
     * Invoked afresh on each call, so while it is unset or returns null, both calls do nothing.
     */
    var webviewProvider: (() -> BKRWebView?)? = null

    override fun openPath(path: String) {
        GlobalScope.launch(Dispatchers.Main) {
            webviewProvider?.invoke()?.loadUrl(CustomWebviewClient.getURLForPath(path))
        }
    }

    override fun executeJavascript(script: String) {
        GlobalScope.launch(Dispatchers.Main) {
            webviewProvider?.invoke()?.evaluateJavascript(script, null)
        }
    }
}
