/*
 * Shows a WebView inside a dialog fragment: full screen on phones, a sized dialog on tablets. The
 * url, width, height and windowId arguments choose what loads, the requested size in dp, and the
 * window used for session logging. onViewCreated stores the size, and onStart and configuration
 * changes apply it through updateDialogSize. While the view exists, logging treats this window as
 * visible and the main window as hidden; onDestroyView reverses that and blanks the page.
 */
package com.talvanix.android.webview

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import com.talvanix.android.App
import com.talvanix.android.BaseMainActivity
import com.talvanix.android.utils.AndroidUtils
import com.talvanix.android.utils.logger
import com.talvanix.examreview.Core
import kotlin.math.min

class WebviewContainerFragment : DialogFragment() {

    companion object {
        private const val MARGIN_TABLET = 30
        private const val MARGIN_PHONE = 0
        private const val PADDING = 32
    }

    private var mWidthDp = 0
    private var mHeightDp = 0
    private var mIsFullscreen = false

    /**
     * Stays -1 until onViewCreated reads the windowId argument; onDestroyView skips the hidden
     * call for negative ids.
     */
    private var mWindowId = -1
    var webView: WebView? = null
        private set

    /**
     * The style is set at construction because a DialogFragment style must be chosen before its
     * dialog is created. A null context leaves the default tablet-style dialog.
     */
    init {
        val context = App.sharedInstance.applicationContext ?: BaseMainActivity.sharedInstance.applicationContext
        context?.let {
            if (!AndroidUtils.isTablet(it)) {
                setStyle(STYLE_NORMAL, android.R.style.Theme)
                mIsFullscreen = true
            }
        }
    }

    /**
     * Example on a tablet 800 dp wide: a requested width of 900 gives min(900, 800) + 32 = 832.
     * With two 30 dp margins that is 892, which exceeds 800, so the width becomes min(832, 740) =
     * 740.
     */
    private fun updateDialogSize() {

        context?.let { context ->
            val displayMetrics = context.resources.displayMetrics

            val actualWidthDp = AndroidUtils.convertPixelsToDp(displayMetrics.widthPixels.toFloat(), displayMetrics).toInt()
            val actualHeightDp = AndroidUtils.convertPixelsToDp(displayMetrics.heightPixels.toFloat(), displayMetrics).toInt()
            val margin = if (AndroidUtils.isTablet(context)) MARGIN_TABLET else MARGIN_PHONE

            var dialogWidth = min(mWidthDp, actualWidthDp) + if (mIsFullscreen) 0 else PADDING
            var dialogHeight = min(mHeightDp, actualHeightDp) + if (mIsFullscreen) 0 else PADDING

            // Each side that does not fit the screen with its margins is shrunk to fit.
            if (dialogWidth + (margin * 2) > actualWidthDp || dialogHeight + (margin * 2) > actualHeightDp) {
                dialogWidth = min(dialogWidth, actualWidthDp - (margin * 2))
                dialogHeight = min(dialogHeight, actualHeightDp - (margin * 2))
            }

            // The size is converted back to pixels because Window.setLayout takes pixel values.
            dialog!!.window!!.setLayout(AndroidUtils.convertDpToPixel(dialogWidth.toFloat(), displayMetrics).toInt(), AndroidUtils.convertDpToPixel(dialogHeight.toFloat(), displayMetrics).toInt())
        }
    }

    override fun onStart() {
        super.onStart()
        updateDialogSize()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateDialogSize()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // A window feature must be requested before content is set on the window, which is why it
        // happens here before the view is inflated.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(BaseMainActivity.sharedInstance.resourceIdentifiers.webViewContainerFragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = arguments!!
        val url = arguments.getString("url") ?: "about:blank"
        var webviewWidth = arguments.getInt("width")
        var webviewHeight = arguments.getInt("height")
        mWindowId = arguments.getInt("windowId")

        val context = requireContext()
        if (!AndroidUtils.isTablet(context)) {
            // Force the webpage to full screen for phone devices
            webviewWidth = 99999
            webviewHeight = 99999
        }
        val displayMetrics = context.resources.displayMetrics

        // A missing or zero size argument reads as 0 and is replaced by the full screen dimension
        // in dp.
        if (webviewWidth <= 0) {
            webviewWidth = AndroidUtils.convertPixelsToDp(displayMetrics.widthPixels.toFloat(), displayMetrics).toInt()
        }
        mWidthDp = webviewWidth

        if (webviewHeight <= 0) {
            webviewHeight = AndroidUtils.convertPixelsToDp(displayMetrics.heightPixels.toFloat(), displayMetrics).toInt()
        }
        mHeightDp = webviewHeight

        webView = view.findViewById(BaseMainActivity.sharedInstance.resourceIdentifiers.webView)
        webView!!.settings.javaScriptEnabled = true
        webView!!.settings.domStorageEnabled = true
        webView!!.webViewClient = CustomWebviewClient()
        // The client and setup are applied before loadUrl so that the first load already goes
        // through them.
        CustomWebviewClient.setupWebview(webView!!, mWindowId)
        webView!!.loadUrl(url)

        // Pause logging to the old window
        try {
            // Each logging call has its own try, so a failure in one still lets the other run, and
            // neither failure stops the dialog from opening.
            Core.kmmCore?.sessionLoggerService?.logPageHidden(BaseMainActivity.MAIN_WINDOW_ID)
        } catch (exception: Exception) {
            logger.e(exception) { "Failed to track page hidden on window:[0]" }
        }

        // Continue logging to the current window
        try {
            Core.kmmCore?.sessionLoggerService?.logPageVisible(mWindowId)
        } catch (exception: Exception) {
            logger.e(exception) { "Failed to track page visible on window:[$mWindowId]" }
        }
    }

    override fun onDestroyView() {

        // Pause logging to the current window
        if (mWindowId >= 0) {
            try {
                Core.kmmCore?.sessionLoggerService?.logPageHidden(mWindowId)
            } catch (exception: Exception) {
                logger.e(exception) { "Failed to track page hidden on window:[$mWindowId]" }
            }
        }

        // Continue logging to the old window
        try {
            Core.kmmCore?.sessionLoggerService?.logPageVisible(BaseMainActivity.MAIN_WINDOW_ID)
        } catch (exception: Exception) {
            logger.e(exception) { "Failed to track page visible on window:[0]" }
        }

        // Replaces the loaded page with an empty document, so the page is unloaded before the view
        // is torn down.
        webView!!.loadData("<html/>", "text/html", "UTF-8")
        super.onDestroyView()
    }
}
