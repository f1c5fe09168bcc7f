/*
 * Connects the DjinniCSIOS base class it overrides to Android services: connectivity checks,
 * opening URLs, orientation locks, message dialogs, PDF printing and full-screen mode. Most
 * methods act on the single BaseMainActivity.sharedInstance. Work that touches the UI is posted
 * with runOnUiThread, so callers may be on other threads. OpenExternalURL first tries a chain of
 * special-case link handlers, each of which returns false to let the next one try, and then falls
 * back to a plain view intent. SetFullScreen records the state it last applied in
 * mForcedFullScreen, which DidSetFullScreen reads back.
 */
package com.talvanix.android.services

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.text.Html
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import com.talvanix.android.App
import com.talvanix.android.BaseMainActivity
import com.talvanix.android.utils.AndroidUtils
import com.talvanix.android.utils.CrashReporter
import com.talvanix.android.utils.logger
import com.talvanix.core.DjinniCSIOS
import com.talvanix.core.DjinniCSIOSInterfaceOrientation
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.HashSet
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * This class manages OS level concepts for the Android platform.
 */
class AndroidOSHandler : DjinniCSIOS() {
    
    /**
     * Written only inside the block that SetFullScreen posts to the UI thread, so a
     * DidSetFullScreen call made just after SetFullScreen may still see the old value until that
     * block runs.
     */
    private var mForcedFullScreen: Boolean = false
    
    /**
     * Returns true if the device has Internet connectivity.
     *
     * @return true if the Android client has interned connectivity, else false
     */
    override fun IsOnline(): Boolean {
        var context = App.sharedInstance.applicationContext
        // Falls back to the activity's application context when the App one is null, and returns
        // false when neither is available.
        if (context == null) {
            context = BaseMainActivity.sharedInstance.applicationContext
            if (context == null) return false
        }
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.getActiveNetworkInfo()
        // A missing or disconnected active network returns false at once, before any DNS work is
        // done.
        if (networkInfo == null || !networkInfo.isConnected()) return false
        // Don't just depend on `networkInfo` to determine if internet
        //  connectivity is available. Try to resolve a host.
        val executor = Executors.newSingleThreadExecutor()
        // The lookup runs on its own thread so that the wait can be bounded, and an unknown host
        // yields null instead of an exception.
        val future = executor.submit<InetAddress?> {
            var inetAddress: InetAddress? = null
            try {
                inetAddress = InetAddress.getByName("google.com")
            } catch (e: UnknownHostException) {
            }
            
            inetAddress
        }
        var inetAddress: InetAddress? = null
        try {
            // Blocks the calling thread for up to 2000 ms; on timeout, interruption or a failed
            // task, inetAddress stays null and the method returns false.
            inetAddress = future.get(2000, TimeUnit.MILLISECONDS)
            future.cancel(true)
        } catch (e: InterruptedException) {
        } catch (e: ExecutionException) {
        } catch (e: TimeoutException) {
        }
        // The lookup's thread ends once it is done; a new executor is made on each call.
        executor.shutdown()
        
        // Only a non-null result from the lookup can make this method return true.
        val str = if (inetAddress != null) inetAddress.toString() else null
        return str != null && str != ""
    }
    
    /**
     * Opens the given URL with a view intent, letting the system pick the app that handles it.
     *
     * @param urlString the URL to open
     * @return true if an activity was started
     */
    private fun handleDeepLink(urlString: String): Boolean {
        // Parsing is done outside the try, so only a failure to start the activity, such as no app
        // handling the URI, is caught and reported as false.
        val uri = Uri.parse(urlString)
        return try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            BaseMainActivity.sharedInstance.startActivity(intent)
            true
        } catch (e: Exception) {
            logger.e(e) { "Failed to open URL: $urlString" }
            false
        }
        
    }
    
    /**
     * Returns true only when the URL starts with the group prefix, matches one of the listed group
     * paths exactly (trailing slash included) and the mapped URL opens. Other URLs under the
     * prefix return false, so OpenExternalURL falls through to its generic handling.
     */
    private fun handleDeepLinkToFacebookGroup(urlString: String): Boolean {
        val prefix = "https://www.facebook.com/groups/"
        if (urlString.startsWith(prefix)) {
            val newUrl: String
            // Map each known group name URL to its numeric group URL.
            if (urlString == prefix + "BeckerBECStudyGroup/") {
                newUrl = prefix + "2265390253679296"
            } else if (urlString == prefix + "BeckerAUDStudyGroup/") {
                newUrl = prefix + "276544929903083"
            } else if (urlString == prefix + "BeckerREGStudyGroup/") {
                newUrl = prefix + "2127832237305939"
            } else if (urlString == prefix + "BeckerFARStudyGroup/") {
                newUrl = prefix + "2248304885486423"
            } else if (urlString == prefix + "beckercmapart1/") {
                newUrl = prefix + "362561725038598"
            } else if (urlString == prefix + "beckercmapart2/") {
                newUrl = prefix + "1748011968888967"
            } else {
                return false
            }
            return handleDeepLink(newUrl)
        }
        return false
    }
    
    /**
     * Matches one exact page URL and opens it through an app URI scheme instead of the web
     * address; any other URL, even one differing only in the trailing slash, returns false.
     */
    private fun handleDeepLinkToFacebook(urlString: String): Boolean {
        if (urlString == "https://www.facebook.com/BeckerACCT/") {
            return handleDeepLink("fb://page/182607376636")
        }
        return false
    }
    
    /**
     * Handles only the exact store listing URL for one package, trying three targets in turn and
     * returning true at the first one whose activity starts.
     */
    private fun handleDeepLinkToAccountingForEmpires(urlString: String): Boolean {
        val baseURLWithPackageName = "https://play.google.com/store/apps/details?id=" + "com.talvanix.accountingforempires"
        if (urlString == baseURLWithPackageName) {
            val mainActivity = BaseMainActivity.sharedInstance
            //
            // First, try opening a deep link to the Accounting for Empires mobile app.
            //
            try {
                // A custom-scheme URI opens the installed app directly; when no app claims the
                // scheme, startActivity throws and the store page is tried next.
                val uri = Uri.parse("beckerafe://localhost/")
                mainActivity.startActivity(
                    Intent(Intent.ACTION_VIEW, uri))
                return true
            } catch (e: Exception) {
                logger.e(e) { "Failed to open Accounting for Empires deep app link" }
                //
                // Second, try opening the app's page in the Play Store.
                //
                try {
                    val uri = Uri.parse("market://details?id=" + "com.talvanix.accountingforempires")
                    mainActivity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    return true
                } catch (e: ActivityNotFoundException) {
                    logger.e(e) { "Failed to open Accounting for Empires's page in the Play Store" }
                    
                    //
                    // Third, as a last resort, open the URL in a browser.
                    //
                    try {
                        mainActivity.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse(baseURLWithPackageName)))
                        return true
                    } catch (e1: Exception) {
                        logger.e(e1) { "Failed to open Accounting for Empires as a regular URL" }
                    }
                    
                }
                
            }
            
        }
        // Reached when the URL does not match, or when all three attempts fail.
        return false
    }
    
    /**
     * Opens an external URL. If an app that can open the URL is installed, it will be opened.
     * Otherwise, the default browser will be opened.
     *
     * @param urlString the URL of the external resource
     * @return true if the external link was opened, else false
     */
    override fun OpenExternalURL(urlString: String): Boolean {
        // The handlers short-circuit in this order, and each returns false for URLs it does not
        // own. A handler that matches but fails to open also returns false, so the generic intent
        // below gets another try with the original URL.
        if (handleDeepLinkToFacebook(urlString) || handleDeepLinkToFacebookGroup(urlString) || handleDeepLinkToAccountingForEmpires(urlString)) {
            return true
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
            BaseMainActivity.sharedInstance.startActivity(intent)
            return true
        } catch (e: Exception) {
            logger.e(e) { "Failed to open external URL [$urlString]" }
            return false
        }
        
    }
    
    /**
     * Maps the requested set onto two flags: an empty set passes false for both, and values other
     * than LANDSCAPE and PORTRAIT are ignored.
     */
    override fun LockInterfaceOrientations(orientations: HashSet<DjinniCSIOSInterfaceOrientation>) {
        val allowLandscape = orientations.contains(DjinniCSIOSInterfaceOrientation.LANDSCAPE)
        val allowPortrait = orientations.contains(DjinniCSIOSInterfaceOrientation.PORTRAIT)
        AndroidUtils.setInterfaceOrientationsAllowed(BaseMainActivity.sharedInstance,
            allowLandscape, allowPortrait)
    }
    
    /**
     * Re-allows both orientations, undoing any earlier LockInterfaceOrientations call.
     */
    override fun UnlockInterfaceOrientations() {
        AndroidUtils.setInterfaceOrientationsAllowed(BaseMainActivity.sharedInstance, true,
            true)
    }
    
    override fun ShowMessage(message: String) {
        // Only the line-feed character is replaced, so "A\nB" becomes "A<br>B"; any other HTML in
        // the message is also interpreted by Html.fromHtml.
        val regex = Regex("\n")
        // Convert newlines to HTML line breaks for Html.fromHtml.
        val breaksMessage = message.replace(regex, "<br>")
        
        // The dialog is built on the UI thread, and if the activity is finishing or not resumed
        // when the block runs, the message is dropped rather than queued.
        BaseMainActivity.sharedInstance.runOnUiThread {
            val activity = BaseMainActivity.sharedInstance
            // Only show the dialog while the activity is not finishing and is resumed.
            if (!activity.isFinishing && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                // The OK button has no listener, so tapping it just dismisses the dialog.
                AlertDialog.Builder(activity)
                    .setTitle("")
                    .setMessage(Html.fromHtml(breaksMessage))
                    .setCancelable(true)
                    .setPositiveButton("OK", null)
                    .create()
                    .show()
            }
        }
    }
    
    override fun PrintFile(path: String, mimeType: String?) {
        // Only the exact MIME type "application/pdf" is printed; a null or any other type shows a
        // message instead.
        if (mimeType != null && mimeType == "application/pdf") {
            CrashReporter.logMessage("Printing file with type: $mimeType")
            val activity = BaseMainActivity.sharedInstance
            activity.runOnUiThread {
                //Get a PrintManager instance
                val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                // The print job is named after the app's name string resource.
                val appName = activity.getString(activity.resourceIdentifiers.appName)
                // The adapter does no rendering: it passes the file's bytes unchanged to the
                // descriptor that the print framework supplies.
                printManager.print(appName, object : PrintDocumentAdapter() {
                    override fun onWrite(pages: Array<PageRange>, destination: ParcelFileDescriptor,
                                         cancellationSignal: CancellationSignal, callback: PrintDocumentAdapter.WriteResultCallback) {
                        var input: InputStream? = null
                        var output: OutputStream? = null
                        
                        try {
                            
                            // The file is opened only when the framework asks for output, so a
                            // file removed after PrintFile returns shows up here as
                            // FileNotFoundException.
                            input = FileInputStream(path)
                            output = FileOutputStream(destination.fileDescriptor)
                            
                            // Copies in 1024-byte chunks until read returns -1 at end of file; for
                            // example, a 2500-byte file takes writes of 1024, 1024 and 452 bytes.
                            val buf = ByteArray(1024)
                            var bytesRead: Int
                            
                            while (input.read(buf).also { bytesRead = it } > 0) {
                                output.write(buf, 0, bytesRead)
                            }
                            
                            // Reports all pages as written, whatever page ranges were requested,
                            // because the whole file is copied.
                            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                            
                        } catch (e: FileNotFoundException) {
                            logger.e(e) { "Failed to print file because file was not found" }
                            CrashReporter.logMessage("Print failed with FileNotFoundException for path: $path")
                            callback.onWriteFailed(e.message)
                        } catch (e: Exception) {
                            logger.e(e) { "Failed to print file" }
                            CrashReporter.logMessage("Print failed with Exception: $e")
                            callback.onWriteFailed(e.message)
                        } finally {
                            // Both streams are closed here on success and on failure alike.
                            try {
                                if (input != null) {
                                    input.close()
                                }
                                if (output != null) {
                                    output.close()
                                }
                            } catch (e: IOException) {
                                logger.w(e) { "Failed to close streams" }
                            }
                        }
                    }
                    
                    // No measuring is done: unless cancelled, layout finishes at once with
                    // document-type info.
                    override fun onLayout(oldAttributes: PrintAttributes, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal, callback: PrintDocumentAdapter.LayoutResultCallback, extras: Bundle) {
                        if (cancellationSignal.isCanceled) {
                            callback.onLayoutCancelled()
                            return
                        }
                        
                        val pdi = PrintDocumentInfo.Builder("Name of file")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .build()
                        
                        // Passing true tells the framework that the content changed, so it
                        // requests a write after this layout.
                        callback.onLayoutFinished(pdi, true)
                    }
                }, null)
            }
        } else {
            ShowMessage("Printing this file type is currently not supported.")
        }
    }
    
    override fun SetFullScreen(fullScreen: Boolean) {
        val activity = BaseMainActivity.sharedInstance
        activity.runOnUiThread {
            val window = activity.window
            // If the window is null, both the flag and mForcedFullScreen are left unchanged.
            if (window != null) {
                if (fullScreen) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    mForcedFullScreen = true
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    mForcedFullScreen = false
                }
            }
        }
    }
    
    /**
     * Returns the value SetFullScreen last applied on the UI thread, not a fresh read of the
     * window flags.
     */
    fun DidSetFullScreen(): Boolean {
        return mForcedFullScreen
    }
}
