package com.talvanix.common.os

/**
 * Interface for controlling the WebView.  Platforms will implement these in their own UI source folders.
 */
interface WebviewManager {
    /**
     * Executes JavaScript.
     * @param script The script to run; its form depends on the WebView implementation.
     */
    fun executeJavascript(script: String)

    /**
     * Loads the contents of a file and displays it in the app's web view.
     * @param path The full path and filename to load.
     */
    fun openPath(path: String)
}
