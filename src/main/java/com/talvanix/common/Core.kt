/*
 * Builds and wires the app's shared services and sends incoming requests to controllers. Most
 * services are lazy properties, each built on first access from the constructor inputs and the
 * NativeServices bundle. The init block forces settings and frontendUpdater to be created at
 * construction and may install a pending frontend update. The controller set, including the
 * subclass's apiControllers(), is built only on first access to controllers; performRequest then
 * hands every request to it.
 */
package com.talvanix.common

import co.touchlab.stately.concurrency.AtomicBoolean
import com.talvanix.common.actionstore.ActionStoreService
import com.talvanix.common.api.ControllerManager
import com.talvanix.common.api.controller.ApiController
import com.talvanix.common.api.controller.KeepAliveController
import com.talvanix.common.api.http.request.Request
import com.talvanix.common.api.http.response.Response
import com.talvanix.common.app.AppBundleSettings
import com.talvanix.common.app.DeviceSettings
import com.talvanix.common.app.Environment
import com.talvanix.common.app.settings.AppSettingProvider
import com.talvanix.common.features.content.ContentManager
import com.talvanix.common.features.content.ContentManagerController
import com.talvanix.common.features.device.DeviceController
import com.talvanix.common.features.frontend.FrontendResourcesController
import com.talvanix.common.features.frontend.FrontendUpdaterApi
import com.talvanix.common.features.frontend.FrontendUpdaterController
import com.talvanix.common.features.frontend.FrontendUpdaterService
import com.talvanix.common.features.toggls.TogglController
import com.talvanix.common.features.toggls.TogglService
import com.talvanix.common.features.toggls.TogglStateDao
import com.talvanix.common.features.toggls.model.Toggl
import com.talvanix.common.legacy.LegacyCore
import com.talvanix.common.os.AlertManager
import com.talvanix.common.os.FileManager
import com.talvanix.common.os.NetworkManager
import com.talvanix.common.os.WebviewManager
import com.talvanix.common.utils.logger
import com.talvanix.platform.defaultBackgroundDispatcher
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class Core(
    val legacyCore: LegacyCore,
    nativeServices: NativeServices,
    debug: Boolean,
    appBundleSettings: AppBundleSettings,
    deviceSettings: DeviceSettings
) {
    data class Settings(
        val deviceSettings: DeviceSettings,
        val appBundleSettings: AppBundleSettings,
        val appSettingProvider: AppSettingProvider
    ) {
        /**
         * Read once, when Settings is built, from the stored "environment" app setting; later
         * changes to that setting do not reach this value.
         */
        val environment: Environment = appSettingProvider.getValueForKey("environment").let { Environment.fromDatabaseString(it) }
    }

    /**
     * Backed by legacyCore's database manager; the init block below touches it, so construction
     * fails here if that setting lookup fails.
     */
    internal val settings: Settings by lazy { Settings(deviceSettings, appBundleSettings, AppSettingProvider(legacyCore.databaseManager)) }

    /**
     * Written only by appResumed and appPaused in this class; atomic so other threads can read it.
     */
    val appPaused = AtomicBoolean(false)
    /**
     * Starts at 0, and nothing in this class assigns it.
     */
    val serverPort = AtomicInteger(0)

    /**
     * The FrontendUpdaterApi argument may be null, since createOrNull is passed through as is.
     */
    internal val frontendUpdater: FrontendUpdaterService by lazy {
        FrontendUpdaterService(
            debug,
            appBundleSettings.version,
            appBundleSettings.statePath,
            appBundleSettings.embeddedResourcesPath,
            legacyCore,
            FrontendUpdaterApi.createOrNull(settings.appSettingProvider, nativeServices.fileManager),
            settings.environment,
            nativeServices.fileManager,
            nativeServices.alertManager,
            nativeServices.networkManager,
            nativeServices.webviewManager,
        )
    }

    internal val contentManager : ContentManager by lazy { ContentManager(legacyCore) }

    internal val togglService: TogglService by lazy {
        // The toggle map merges two parts with +. QA_MODE, with no callback, appears when debug is
        // on or the environment is not Prod. FRONTEND_UPDATES appears only when custom frontends
        // are allowed. With debug off, Prod, and custom frontends allowed, only FRONTEND_UPDATES
        // is present.
        TogglService(
            TogglStateDao(appBundleSettings.statePath, nativeServices.fileManager),
            (if (debug || settings.environment != Environment.Prod) { mapOf<Toggl, ((Boolean) -> Unit)?>(Toggl.QA_MODE to null) } else { mapOf<Toggl, ((Boolean) -> Unit)?>() }) +
            if (frontendUpdater.allowCustomFrontends) {
                mapOf<Toggl, ((Boolean) -> Unit)?>(
                    Toggl.FRONTEND_UPDATES to { newValue ->
                        frontendUpdater.setAutoUpdateState(newValue)

                        // The updater state is set before any message, so both branches act on the
                        // new value.
                        if (newValue) {
                            nativeServices.alertManager.showMessage("Frontend Updater", "Frontend auto-updates enabled.")

                            // check for an update shortly after enabling
                            GlobalScope.launch(defaultBackgroundDispatcher) {
                                // Runs on GlobalScope, so the check is not tied to Core's lifetime
                                // and fires one second later even if the toggle changes back.
                                delay(1000)
                                frontendUpdater.checkForUpdates(false, true, false)
                            }
                        } else if (frontendUpdater.cancelPendingFrontendUpdate(true)) {
                            nativeServices.alertManager.showMessage("Frontend Updater", "Frontend auto-updates disabled (and pending update was cancelled).")
                        } else {
                            nativeServices.alertManager.showMessage("Frontend Updater", "Frontend auto-updates disabled.")
                        }
                    }
                )
            } else {
                mapOf<Toggl, ((Boolean) -> Unit)?>()
            }
        )
    }

    internal val actionStoreService: ActionStoreService by lazy { ActionStoreService(legacyCore) }

    internal val controllers: ControllerManager by lazy {
        ControllerManager().apply {
            // Registration order: built-in API controllers, then the subclass's, then keep-alive,
            // then the resources controller through add rather than addApi.
            addApi(
                listOf(
                    FrontendUpdaterController(frontendUpdater),
                    ContentManagerController(frontendUpdater, nativeServices.alertManager, togglService),
                    TogglController(togglService),
                    DeviceController(nativeServices.fileManager)
                )
            )

            // Called here, not in the constructor, so subclass state is ready as long as nothing
            // touches controllers during construction.
            addApi(apiControllers())

            addApi(listOf(KeepAliveController))

            add(
                listOf(FrontendResourcesController(legacyCore, appBundleSettings, deviceSettings, settings.appSettingProvider, settings.environment, frontendUpdater, contentManager, this@Core))
            )
        }
    }

    /**
     * API controllers supplied by the subclass
     */
    internal abstract fun apiControllers(): List<ApiController>

    data class NativeServices(
        val alertManager: AlertManager,
        val fileManager: FileManager,
        val networkManager: NetworkManager,
        val webviewManager: WebviewManager
    )

    /**
     * Runs after the property delegates above are set up, so the lazy services it reads can be
     * built here.
     */
    init {
        logger.d { "Initializing Core..." }

        logger.d { "${settings.environment.longName} ${settings.appBundleSettings.version} (${settings.appBundleSettings.build})" }

        logger.d { "Embedded frontend: ${frontendUpdater.embeddedFrontendCommit}@${frontendUpdater.embeddedFrontendBranch}" }

        // A pending frontend update is applied at startup only when custom frontends are allowed.
        if (frontendUpdater.allowCustomFrontends) {
            frontendUpdater.installPendingFrontendUpdate(false)
        }

        logger.d { "Core Initialized" }
    }

    /**
     * The base version only clears the pause flag; subclasses can add resume handling.
     */
    open fun appResumed() {
        appPaused.value = false
    }

    open fun appPaused() {
        appPaused.value = true
    }

    /**
     * Routes a request to the matching controller
     */
    fun performRequest(request: Request): Response = controllers.handle(request)
}
