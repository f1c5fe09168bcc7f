package com.talvanix.core;

/**
 * Interface to the component that hosts the webview.
 */
public abstract class DjinniCSIView {
    /**
     * Execute the given JavaScript in the webview.
     */
    abstract public void ExecuteJavascript(String script);

    /**
     * Load the given content path in the webview.
     */
    abstract public void OpenPath(String path);

    /**
     * Save a screenshot of the webview to <path>.
     *
     * @return true if the screenshot was saved
     */
    abstract public boolean SaveScreenshot(String path);
}
