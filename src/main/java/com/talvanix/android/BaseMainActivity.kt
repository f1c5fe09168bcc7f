/*
 * Hosts the app's main web view and links it to the shared core. onCreate binds the web view
 * through the overridden setContentView, installs the bundled core assets when the app version or
 * build changed, starts the core, and then either loads the homepage or shows a blocking dialog
 * when installation failed. Pause is always reported to both core objects, and resume is reported
 * only after the first one. Back presses are passed into the page's JavaScript, and popups are
 * dialog fragments that get rising window ids and are tracked by window name so they can all be
 * closed.
 */
package com.talvanix.android

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.talvanix.android.services.AndroidFileManager
import com.talvanix.android.services.AndroidOSHandler
import com.talvanix.android.services.AndroidViewInterface
import com.talvanix.android.utils.AndroidUtils
import com.talvanix.android.utils.CrashReporter
import com.talvanix.android.utils.logger
import com.talvanix.android.utils.reviews.ReviewPromptSettings
import com.talvanix.android.utils.reviews.ReviewPrompter
import com.talvanix.android.webview.BKRWebView
import com.talvanix.android.webview.CustomWebviewClient
import com.talvanix.android.webview.WebviewContainerFragment
import com.talvanix.core.DjinniCSICpa
import com.talvanix.examreview.Core

/**
 * Subclasses supply the resource ids, the build flags and the minimum free storage in megabytes
 * that is named in the install error message.
 */
abstract class BaseMainActivity(
    val resourceIdentifiers: ResourceIdentifiers,
    val buildConfig: BuildConfiguration,
    private val minimumStorageRecommendedMegabytes: Long
) : AppCompatActivity() {
    companion object {
        private const val PREFS_RESOURCES_INSTALLED_KEY = "resource-version-installed"

        private const val PREFS_RESOURCES_INSTALLED_VERSION_NAME = "version-name"

        private const val PREFS_RESOURCES_INSTALLED_VERSION_CODE = "version-code"

        private const val PREFS_RESOURCES_INSTALLED_VERSION_BUILD = "version-build"

        private const val ASSETS_CORE_DIRECTORY_NAME = "core";

        /**
         * Because this is false, openPopup never reuses a stored fragment and always builds a new
         * one.
         */
        private const val CACHE_POPUPS = false;

        /**
         * 1048576, so a 200 MB minimum is compared against 209715200 of free space.
         */
        private const val MEGABYTE = 1024 * 1024

        /**
         * Reassigned on every onCreate, so it points at the most recently created activity;
         * reading it before any onCreate throws UninitializedPropertyAccessException.
         */
        lateinit var sharedInstance: BaseMainActivity
            private set

        const val MAIN_WINDOW_ID = 0
    }

    val osHandler: AndroidOSHandler by lazy {
        AndroidOSHandler()
    }

    val viewInterface: AndroidViewInterface by lazy {
        AndroidViewInterface()
    }

    /**
     * True between onResume and onPause; goBack ignores requests while this is false.
     */
    protected var mIsInForeground = false;

    // Only call appResumed() when mSkippedFirstResume is true.
    private var mSkippedFirstResume = false;

    var rater: ReviewPrompter? = null
        private set

    /**
     * Assigned in onSetContentView, so it can only be used after setContentView has run.
     */
    lateinit var webView: BKRWebView

    // Popups get a unique id; MAIN_WINDOW_ID is reserved for the main window.
    private var mNextPopupWindowId = MAIN_WINDOW_ID
    /**
     * The first call returns 1, so no popup ever receives MAIN_WINDOW_ID; ids keep rising for the
     * life of this activity.
     */
    private fun nextPopupWindowId(): Int {
        mNextPopupWindowId += 1
        return mNextPopupWindowId
    }

    // Open popups by window name, for closePopups; reused only when CACHE_POPUPS is on.
    private var mCachedPopUps = HashMap<String, WebviewContainerFragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedInstance = this
        CrashReporter.logMessage("Creating BaseMainActivity...")

        mIsInForeground = false;
        // The first onResume after creation is the start, not a return: it is skipped, and only
        // later ones report AppResumed to the core.
        mSkippedFirstResume = false;

        // Must come before Core.initializeOrUpdate, because the override of setContentView is what
        // assigns webView.
        setContentView(resourceIdentifiers.mainActivity)

        // Runs before the core starts, and its result decides between loading the homepage and
        // showing the error dialog.
        val resourcesInstalled = installResourcesIfNeeded(applicationContext);
        val fileManager = AndroidFileManager()

        // Initialize the Core framework.
        Core.initializeOrUpdate(
            this,
            webView,
            buildConfig.debug,
            getString(resourceIdentifiers.buildString),
            viewInterface,
            osHandler
        )

        // The safe call skips this step when the core object is null.
        Core.kmmCore?.serverPort?.set(CustomWebviewClient.httpServerPort)
        // Debugging is enabled for the debug flag or for builds named "Debug" or "QA"; every other
        // name leaves it off.
        WebView.setWebContentsDebuggingEnabled(
            buildConfig.debug ||
                    buildConfig.name == "Debug" ||
                    buildConfig.name == "QA"
        )

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Exclude the WebView from autofill.
            webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO)
        }
        osHandler.UnlockInterfaceOrientations();
        if (resourcesInstalled) {
            webView.loadUrl(CustomWebviewClient.getURLForPath(DjinniCSICpa.GetHomepagePath()))
        } else {
            val freeSpace = fileManager.GetDiskSpaceAvailable()
            var message =
                "An unexpected error occurred installing the resources for this app." +
                        "<br>Please make sure you have at least $minimumStorageRecommendedMegabytes MB of disk space available and restart the app.";
            // For example, with a 200 MB minimum and 150 MB free, the disk-space message replaces
            // the generic install error.
            if (freeSpace < minimumStorageRecommendedMegabytes * MEGABYTE) {
                message =
                    "You need at least $minimumStorageRecommendedMegabytes MB of disk space available to run this app.<br>Please free up some space and restart the app.";
            }

            // The page is cleared because the resources are unusable; the dialog cannot be
            // cancelled, so OK, which finishes the activity, is the only way out.
            webView.loadUrl("about:blank");
            AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(Html.fromHtml(message))
                .setCancelable(false)
                .setPositiveButton("OK") { _, _ ->
                    // Let's quit this app.
                    finish();
                }
                // Create the AlertDialog
                .create()
                .show();
        }

        // Built whether or not installation succeeded, and every onCreate, including a recreation,
        // counts as one launch.
        val ratingsPrompter = ReviewPrompter(
            this, ReviewPromptSettings(10, 7, 3)
        )
        rater = ratingsPrompter

        // Track the app launch for ratings
        ratingsPrompter.trackAppLaunch()

        if (osHandler.IsOnline()) {
            // Possibly show a rating prompt
            ratingsPrompter.showIfMeetsConditions(this)
        }
    }

    /**
     * The foreground flag is cleared before the core is told, so goBack stops acting at once.
     */
    override fun onPause() {
        logger.d { "Pausing app..." }
        mIsInForeground = false;
        CrashReporter.logMessage("Pausing app...")
        DjinniCSICpa.AppPaused();
        Core.kmmCore?.appPaused()
        CrashReporter.logMessage("App paused.")
        super.onPause()
    }

    override fun onResume() {
        logger.d { "Resuming app..." }
        mIsInForeground = true;
        super.onResume()

        // Trace: create, then resume (skipped, flag set), then pause (AppPaused), then resume
        // (AppResumed). Pause is reported even before any resume has been.
        if (mSkippedFirstResume) {
            CrashReporter.logMessage("Resuming app...")
            DjinniCSICpa.AppResumed();
            Core.kmmCore?.appResumed()
            CrashReporter.logMessage("App resumed.")
        } else {
            mSkippedFirstResume = true;
        };
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(resourceIdentifiers.mainMenu, menu);
        return true;
    }

    /**
     * Calls AppCompatActivity's onBackPressed rather than the override below, so this press is not
     * sent into JavaScript again.
     */
    fun goBack() {
        // Ignore the back press when not in the foreground.
        if (!mIsInForeground) {
            return
        }
        // Route the back press through the UI thread.
        runOnUiThread { super.onBackPressed(); }
    }

    /**
     * While fullscreen is set, the press is swallowed completely. Otherwise, for example,
     * "/lecture/12" does nothing and "/settings" goes back one history entry. The homepage path is
     * inserted into the script text when it runs.
     */
    override fun onBackPressed() {
        // Check if fullscreen is active.
        if (osHandler.DidSetFullScreen()) {
            return;
        }

        // On the home, login and homepage paths "appBack" is called on the js side.
        // Lecture, skills practice and ebook pages ignore the back press; other
        // views go back through javascript window.history.
        val script = "if (window.location.pathname == \"/home\" || window.location.pathname == \"/login\" || window.location.pathname == \"${DjinniCSICpa.GetHomepagePath()}\") { " +
                "  ${CustomWebviewClient.jsInterfaceName}.appBack();" +
                "} else if (!window.location.pathname.startsWith(\"/lecture/\") && " +
                "  !window.location.pathname.startsWith(\"/skillsPractice/\") && " +
                "  !window.location.pathname.startsWith(\"/unitedEbook/\")) { " +
                "  window.history.back();" +
                "}"
        viewInterface.ExecuteJavascript(script)
    }

    /**
     * The settings item is consumed and does nothing here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == resourceIdentifiers.actionSettings) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only some of these ids are read in this class.
     */
    data class ResourceIdentifiers(
        val mainMenu: Int,
        val mainActivity: Int,
        val buildString: Int,
        val webView: Int,
        val webViewContainerFragment: Int,
        val actionSettings: Int,
        val appName: Int,
        val messageNoEmailClientsAvailable: Int,
        val messageDeviceUnableToHandleLink: Int,
    )

    data class BuildConfiguration(
        val debug: Boolean,
        val name: String,
    )

    /**
     * Every call, not only the one in onCreate, binds webView and its client again.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        onSetContentView()
    }

    /**
     * Registers the main web view under window id 0, keeping it apart from popup ids.
     */
    private fun onSetContentView() {
        webView = findById(resourceIdentifiers.webView)
        webView.webViewClient = CustomWebviewClient()
        CustomWebviewClient.setupWebview(webView, MAIN_WINDOW_ID)
    }

    /**
     * Returns false if any asset fails to install. The stored versions are written only after
     * every asset succeeds, so a failed install is forced to run again on the next launch.
     */
    private fun installResourcesIfNeeded(context: Context): Boolean {

        // Check which version we have currently installed.
        val versionName = AndroidUtils.getVersionName(context) ?: ""
        val versionCode = AndroidUtils.getVersionCode(context)
        val resourceBuildString = getString(resourceIdentifiers.buildString)

        val resourcesInstalledPreferences = getSharedPreferences(
            PREFS_RESOURCES_INSTALLED_KEY,
            Context.MODE_PRIVATE
        )
        // If reading fails, the error is logged and these defaults are compared instead.
        var installedVersionName: String? = ""
        var installedVersionCode = -1
        var installedVersionBuild: String? = ""
        try {
            installedVersionName =
                resourcesInstalledPreferences!!.getString(PREFS_RESOURCES_INSTALLED_VERSION_NAME, "")
            installedVersionCode =
                resourcesInstalledPreferences.getInt(PREFS_RESOURCES_INSTALLED_VERSION_CODE, -1)
            installedVersionBuild =
                resourcesInstalledPreferences.getString(PREFS_RESOURCES_INSTALLED_VERSION_BUILD, "")
        } catch (ex: Exception) {
            logger.e(ex) {
                "Failed to read information about the last time resources were installed."
            };
        }

        // Every core asset is handed to the installer; it is forced to reinstall
        // when the version name, code or build differs from the stored value.
        var allResourcesSetupCorrectly = true
        // For example, after an update from version code 41 to 42, each asset is passed to the
        // installer with the force flag set.
        val reinstallResources = versionName != installedVersionName ||
            versionCode != installedVersionCode ||
            resourceBuildString != installedVersionBuild
        val resourcePath = ASSETS_CORE_DIRECTORY_NAME
        // If the list is null or empty, the loop does nothing, the result stays true, and a
        // changed version is still recorded.
        val resources = assets.list(resourcePath)
        resources?.forEach {
            val resourceStream = assets.open("$resourcePath/$it")
            val result = BeckerResourceHelper.install(context, resourceStream, it, reinstallResources)
            if (!result) { allResourcesSetupCorrectly = false }
        }

        // Now lets remember that we have installed everything.
        if (reinstallResources && allResourcesSetupCorrectly && resourcesInstalledPreferences != null) {
            val preferencesEditor = resourcesInstalledPreferences.edit();
            preferencesEditor.putString(PREFS_RESOURCES_INSTALLED_VERSION_NAME, versionName);
            preferencesEditor.putInt(PREFS_RESOURCES_INSTALLED_VERSION_CODE, versionCode);
            preferencesEditor.putString(PREFS_RESOURCES_INSTALLED_VERSION_BUILD, resourceBuildString);
            preferencesEditor.commit();
        }

        return allResourcesSetupCorrectly;
    }

    /**
     * The cast is unchecked, so a view of the wrong type fails only where the result is used as T,
     * for example when it is assigned to webView.
     */
    fun <T : View> findById(id: Int): T {
        return findViewById<View>(id) as T
    }

    /**
     * Only the "width" and "height" settings are read, and they are parsed as integers on the UI
     * thread.
     */
    fun openPopup(windowName: String, url: String, settings: Map<String, String>) {
        if (CACHE_POPUPS && mCachedPopUps.containsKey(windowName)) {
            val popupWebview = mCachedPopUps.get(windowName)
            runOnUiThread {
                popupWebview!!.show(
                    supportFragmentManager,
                    "fragment_webview_container"
                );
            };
            return;
        }

        runOnUiThread {
            val arguments = Bundle();
            arguments.putString("url", url);
            if (settings.containsKey("width")) {
                arguments.putInt("width", Integer.parseInt(settings["width"]!!))
            }
            if (settings.containsKey("height")) {
                arguments.putInt("height", Integer.parseInt(settings["height"]!!))
            }
            // Taken inside the UI-thread block, so each id is handed out at the moment the
            // fragment is built.
            arguments.putInt("windowId", nextPopupWindowId())

            val dialog = WebviewContainerFragment();
            dialog.setArguments(arguments);
            dialog.show(
                supportFragmentManager,
                "fragment_webview_container"
            );
            // Replaces any earlier entry stored under the same window name.
            mCachedPopUps[windowName] = dialog
        };
    }

    /**
     * Runs on the caller's thread, unlike openPopup.
     */
    fun closePopups() {
        // Close all open popups and clear the cache.
        for (popup in mCachedPopUps.values) {
            // Fragments whose dialog is null or hidden are skipped, but they are still removed by
            // the clear below.
            if (popup.getDialog() != null && popup.getDialog()!!.isShowing()) {
                popup.dismiss();
            }
        }
        mCachedPopUps.clear();
    }
}
