/*
 * A WebView that plays media without a user gesture, accepts third-party cookies and can save what
 * it currently renders as a PNG file. It also keeps reporting itself as visible while its window
 * is hidden but not gone.
 */
package com.talvanix.android.webview

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.WebView

import java.io.File
import java.io.FileOutputStream

class BKRWebView : WebView {
    /**
     * Both constructors apply the same settings, so views made in code and views inflated from
     * layout behave alike.
     */
    constructor(context: Context) : super(context) {
        settings.mediaPlaybackRequiresUserGesture = false
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
    }

    constructor(
        context: Context,
        attributeSet: AttributeSet,
    ) : super(context, attributeSet) {
        settings.mediaPlaybackRequiresUserGesture = false
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
    }

    @Suppress("TooGenericExceptionCaught", "SwallowedException", "UnspecifiedRuntimeException")
    fun saveScreenshot(path: String): Boolean {
        // The caller's cache setting is remembered so it can be restored after the capture.
        val cacheEnabled = isDrawingCacheEnabled
        if (!cacheEnabled) {
            isDrawingCacheEnabled = true
        }

        val bitmap = drawingCache
        // No bitmap (a view not laid out yet) or a failed write is no screenshot.
        var saved = bitmap != null
        if (bitmap != null) {
            try {
                val f = File(path)
                // use closes the stream even if compress throws, and saved takes compress's own
                // result.
                FileOutputStream(f).use { out -> saved = bitmap.compress(Bitmap.CompressFormat.PNG, 80, out) }
            } catch (e: Exception) {
                e.printStackTrace()
                saved = false
            }
        }

        // The cache is turned back off only if this method turned it on.
        if (!cacheEnabled) {
            isDrawingCacheEnabled = false
        }

        return saved
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        // INVISIBLE is passed on as VISIBLE, so the page is never told it was hidden; GONE is
        // dropped and never reaches WebView.
        if (visibility != GONE) super.onWindowVisibilityChanged(VISIBLE)
    }
}
