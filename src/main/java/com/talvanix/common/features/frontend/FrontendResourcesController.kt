/*
 * Answers frontend GET requests. The system config path is built as JSON on every request from
 * build, device, content and setting values. Every other path is read as a file from a database,
 * and the base class's two-argument getResource does that lookup against whichever data source is
 * chosen. An installed frontend update, when the updater reports one, takes priority over the
 * embedded frontend database handed to the base class.
 */
package com.talvanix.common.features.frontend

import com.talvanix.common.Core
import com.talvanix.common.api.DatabaseResourceController
import com.talvanix.common.api.http.request.Request
import com.talvanix.common.api.http.response.JsonResponse
import com.talvanix.common.api.http.response.Response
import com.talvanix.common.app.AppBundleSettings
import com.talvanix.common.app.DeviceSettings
import com.talvanix.common.app.Environment
import com.talvanix.common.app.settings.AppSettingProvider
import com.talvanix.common.data.CoreDataSource
import com.talvanix.common.data.CoreDatabase
import com.talvanix.common.features.content.ContentManager
import com.talvanix.common.features.frontend.controller.SystemConfig
import com.talvanix.common.legacy.LegacyCore
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Serves the web frontend's files (any GET outside /api) from the embedded frontend database, or
 * from an installed frontend update when there is one, and the frontend's system configuration at
 * [SYSTEM_CONFIG_PATH].
 */
class FrontendResourcesController(
    private val legacyCore: LegacyCore,
    private val appBundleSettings: AppBundleSettings,
    private val deviceSettings: DeviceSettings,
    private val appSettingProvider: AppSettingProvider,
    private val environment: Environment,
    private val frontendUpdater: FrontendUpdaterService,
    private val contentManager: ContentManager,
    private val core: Core,
) : DatabaseResourceController(CoreDataSource(legacyCore.databaseManager, CoreDatabase.EmbeddedFrontend), "") {

    /**
     * The updater is asked on every request, and a null answer falls back to the embedded
     * dataSource.
     */
    override fun getResource(request: Request): Response = when (request.path) {
        SYSTEM_CONFIG_PATH -> JsonResponse(Json.encodeToString(systemConfig()))
        else -> getResource(request, frontendUpdater.getUpdatedFrontendDataSource() ?: dataSource)
    }

    /**
     * Every value is read at call time, including the current core.serverPort for apiBaseUrl. Each
     * of the two settings lookups becomes an empty string when its key is absent.
     */
    private fun systemConfig() = SystemConfig(
        apiBaseUrl = "http://127.0.0.1:${core.serverPort.get()}",
        environment = environment.databaseKey,
        frontEndCommit = frontendUpdater.currentFrontendCommit,
        backEndBuild = appBundleSettings.build,
        contentVersion = contentManager.activeContentVersionString,
        contentEnvironment = legacyCore.contentEnvironment,
        version = appBundleSettings.version.toString(),
        platform = deviceSettings.platform.intValue,
        machineId = deviceSettings.machineId,
        instanceType = appSettingProvider.findValueForKey(INSTANCE_TYPE_KEY).orEmpty(),
        coreContentSize = appSettingProvider.findValueForKey(CORE_CONTENT_SIZE_KEY).orEmpty(),
    )

    companion object {
        const val SYSTEM_CONFIG_PATH = "/systemConfig.json"
        private const val INSTANCE_TYPE_KEY = "application.instance_type"
        private const val CORE_CONTENT_SIZE_KEY = "application.core_content_size"
    }
}
