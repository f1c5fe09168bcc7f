/*
 * Starts a native core library and a Kotlin-side service graph for the app, then lets later calls
 * rebind only the pieces tied to the current screen. On the first initializeOrUpdate call,
 * initialize gathers app and device facts and passes them, with Android service adapters, to
 * DjinniCSICpa.InitializeCpa. It then builds the same facts again as AppBundleSettings and
 * DeviceSettings, registers them with Koin, and wraps everything in an ExamReviewCore stored in
 * kmmCore. Once kmmCore is set, calls go to update, which only swaps the webview provider and the
 * main-thread handler.
 */
package com.talvanix.examreview

import android.app.Activity
import android.content.Context
import android.os.Handler

import com.talvanix.android.BeckerResourceHelper
import com.talvanix.android.ContentManagerProxy
import com.talvanix.android.services.AndroidActivationHandler
import com.talvanix.android.services.AndroidFileManager
import com.talvanix.android.services.AndroidHttpClient
import com.talvanix.android.services.AndroidOSHandler
import com.talvanix.android.services.AndroidThreadLauncher
import com.talvanix.android.services.AndroidViewInterface
import com.talvanix.android.utils.AndroidUtils
import com.talvanix.android.webview.BKRWebView
import com.talvanix.common.initKoin
import com.talvanix.common.NativeAlertManager
import com.talvanix.common.NativeFileManager
import com.talvanix.common.NativeNetworkManager
import com.talvanix.common.NativeWebviewManager
import com.talvanix.common.app.AppBundleSettings
import com.talvanix.common.app.DeviceSettings
import com.talvanix.common.app.Platform
import com.talvanix.common.utils.Version
import com.talvanix.core.DjinniCSICoreInitParams
import com.talvanix.core.DjinniCSICpa

import java.io.File

import org.koin.core.context.stopKoin
import org.koin.dsl.module

object Core {
    /**
     * Turns byte counts into whole megabytes; for example, 3221225472 bytes of memory becomes
     * 3072.
     */
    private const val MEGABYTE = 1024 * 1024

    /**
     * Runs on first access to Core, so the JNI library is loaded before initialize makes any
     * Djinni call.
     */
    init {
        System.loadLibrary("cpa-core_jni")
    }

    /**
     * Stays null until initialize finishes. Its being non-null is what sends every later
     * initializeOrUpdate call to update instead.
     */
    var kmmCore: ExamReviewCore? = null

    fun initializeOrUpdate(
        mainActivity: Activity,
        webView: BKRWebView,
        isDebugBuild: Boolean,
        buildString: String,
        viewInterface: AndroidViewInterface,
        osHandler: AndroidOSHandler,
    ) {
        if (kmmCore == null) {
            initialize(mainActivity, webView, isDebugBuild, buildString, viewInterface, osHandler)
        } else {
            // Only the application context is passed here. The activity-bound managers built on
            // the first call are kept as they are.
            update(mainActivity.applicationContext, webView)
        }
    }

    private fun initialize(
        mainActivity: Activity,
        webView: BKRWebView,
        isDebugBuild: Boolean,
        buildString: String,
        viewInterface: AndroidViewInterface,
        osHandler: AndroidOSHandler,
    ) {
        val applicationContext = mainActivity.applicationContext

        // Points to a "state" folder inside the app's private files directory. The same path is
        // built again for AppBundleSettings below.
        val stateDirectoryPath = applicationContext.filesDir.absolutePath + File.separator + "state"
        val displayMetrics = AndroidUtils.getScreenSize(applicationContext)
        val fileManager = AndroidFileManager()
        // Sets the handler on the shared AndroidThreadLauncher object itself, so main-thread work
        // is posted to this looper until update replaces it.
        val threadLauncher = AndroidThreadLauncher.apply {
            mainThreadHandler = Handler(applicationContext.mainLooper)
        }
        val resourceDatabaseDirectoryPath =
            BeckerResourceHelper.getResourceDatabaseDirectory(applicationContext).absolutePath
        val version = AndroidUtils.getVersionName(applicationContext)
        val model = AndroidUtils.deviceModel
        val osVersion = AndroidUtils.deviceOS
        // toShort keeps only the low 16 bits, so pixel sizes above 32767 would wrap.
        val width = displayMetrics.widthPixels.toShort()
        val height = displayMetrics.heightPixels.toShort()
        val machineId = AndroidUtils.getMachineId(applicationContext)
        val tabletPlatform = if (AndroidUtils.isTablet(applicationContext)) {
            com.talvanix.core.DjinniCSIPlatform.ANDROIDTABLET
        } else {
            com.talvanix.core.DjinniCSIPlatform.ANDROIDPHONE
        }
        val deviceName = AndroidUtils.deviceName
        val cpu = AndroidUtils.cpu
        val memory = AndroidUtils.getDeviceMemory(applicationContext)

        // Arguments are positional, so their order must match the DjinniCSICoreInitParams
        // constructor.
        val coreInitParams = DjinniCSICoreInitParams(
            resourceDatabaseDirectoryPath,
            stateDirectoryPath,
            version,
            buildString,
            model,
            osVersion,
            width,
            height,
            machineId,
            tabletPlatform,
            deviceName,
            cpu,
            (memory / MEGABYTE).toInt(),
        )

        DjinniCSICpa.InitializeCpa(
            coreInitParams,
            viewInterface,
            threadLauncher,
            AndroidHttpClient(),
            fileManager,
            osHandler,
            AndroidActivationHandler(),
            ContentManagerProxy(),
        )

        val nativeCore = NativeCore()

        // The two !! throw NullPointerException if the version name is null or Version.from cannot
        // parse it. The throw happens after InitializeCpa has already run.
        val appBundleSettings = AppBundleSettings(
            BeckerResourceHelper.getResourceDatabaseDirectory(applicationContext).absolutePath,
            applicationContext.filesDir.absolutePath + File.separator + "state",
            Version.from(AndroidUtils.getVersionName(applicationContext)!!)!!,
            buildString,
        )
        val deviceSettings = DeviceSettings(
            if (AndroidUtils.isTablet(applicationContext)) Platform.AndroidTablet else Platform.AndroidPhone,
            displayMetrics.widthPixels.toShort(),
            displayMetrics.heightPixels.toShort(),
            AndroidUtils.cpu,
            (AndroidUtils.getDeviceMemory(applicationContext) / MEGABYTE).toInt(),
            AndroidUtils.getMachineId(applicationContext),
        )

        val alertManager = NativeAlertManager(mainActivity)
        val nativeFileManager = NativeFileManager
        val networkManager = NativeNetworkManager(mainActivity)

        // Each single returns an instance already built above, so Koin hands out these exact
        // objects. A single's lambda runs on first lookup, so databaseManager is read only when
        // first requested.
        initKoin(
            module {
                single { _ -> nativeCore }
                single { _ -> appBundleSettings }
                single { _ -> deviceSettings }
                single { _ -> alertManager }
                single { _ -> nativeFileManager }
                single { _ -> networkManager }
                single { _ -> nativeCore.databaseManager }
            },
        )

        // The lambda captures this webView. Reassigning it in update sends later lookups to the
        // new view.
        NativeWebviewManager.webviewProvider = { webView }
        kmmCore = ExamReviewCore(
            nativeCore,
            com.talvanix.common.Core.NativeServices(
                alertManager,
                nativeFileManager,
                networkManager,
                NativeWebviewManager,
            ),
            isDebugBuild,
            appBundleSettings,
            deviceSettings,
        )
    }

    private fun update(applicationContext: Context, webView: BKRWebView) {
        NativeWebviewManager.webviewProvider = { webView }
        AndroidThreadLauncher.mainThreadHandler = Handler(applicationContext.mainLooper)
    }

    /**
     * Only stops Koin; kmmCore stays set. A later initializeOrUpdate therefore goes to update and
     * does not register the Koin module again.
     */
    fun finalize() {
        stopKoin()
    }
}
