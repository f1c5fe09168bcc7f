/*
 * Turns a PUT request holding a text command into frontend-update actions. The controller maps its
 * one route to putContentUpdateEnvironment, which decodes a ContentEnvironment from the body and
 * normalises its environment text. It then picks a branch by matching the whole command string,
 * falling back to parsing the words for "ui update" forms. Toggles, auto-update state and alerts
 * change during the request, while checks, cancels, resets and downloads run later on GlobalScope
 * coroutines. The response is always empty, whatever those coroutines do.
 */
package com.talvanix.common.features.content

import com.talvanix.common.api.ControllerResponder
import com.talvanix.common.api.controller.ApiController
import com.talvanix.common.api.http.request.Request
import com.talvanix.common.api.http.response.Response
import com.talvanix.common.api.matcher.RequestMatcher
import com.talvanix.common.features.content.controller.ContentEnvironment
import com.talvanix.common.features.frontend.FrontendUpdaterService
import com.talvanix.common.features.toggls.TogglService
import com.talvanix.common.features.toggls.model.Toggl
import com.talvanix.common.os.AlertManager
import com.talvanix.common.utils.Version
import com.talvanix.platform.defaultBackgroundDispatcher
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class ContentManagerController(
    private val frontendUpdater: FrontendUpdaterService,
    private val alertManager: AlertManager,
    private val togglService: TogglService

) : ApiController("/contentUpdate") {
    /**
     * The getter builds a fresh map on every access and routes only PUT /environment under the
     * "/contentUpdate" base.
     */
    override val handlers: Map<RequestMatcher, (Request) -> Response>
        get() = mapOf(
            put("/environment") to ::putContentUpdateEnvironment
        )

    fun putContentUpdateEnvironment(request: Request): Response {
        // A missing body and a JSON literal null both leave this null; the bytes are turned into
        // text with the JVM default charset.
        val contentEnvironment = request.body?.let { Json.decodeFromString<ContentEnvironment?>(String(it)) }
        if (contentEnvironment == null) {
            // The later use of contentEnvironment as non-null compiles only because this call
            // never returns normally.
            ControllerResponder.throwBadRequest("Wrong format in request body")
        }

        var showHelp = false

        // Casing and outer spaces are ignored, so "  UI On " becomes "ui on".
        val command = contentEnvironment.environment.trim().toLowerCase(Locale.ROOT)
        // Only the prefix is checked, so "uifoo" also gets past here.
        if (!command.startsWith("ui")) {
            ControllerResponder.throwNotImplemented()
        }

        // At the moment we do not implement other commands
        val commands = command.split(" ")
        // A lone word such as "ui" matches nothing, shows no help and still answers with no
        // content.
        if (commands.size > 1) {
            // Matching is on the whole string, so "ui  on" with two spaces misses every case and
            // reaches the fallback, where commands[1] is "" and help is shown.
            when (command) {
                "ui on", "ui update on" -> {
                    // enable auto-updates and check for updates
                    togglService.updateToggl(Toggl.FRONTEND_UPDATES, true, false)
                    frontendUpdater.setAutoUpdateState(true)
                    alertManager.showMessage(
                        "Frontend Manager",
                        "Frontend auto-updates enabled."
                    )

                    // The coroutine outlives the request, so the response is sent before the
                    // update check runs.
                    GlobalScope.launch(defaultBackgroundDispatcher) {
                        delay(2000)
                        frontendUpdater.checkForUpdates(false, true, false)
                    }
                }

                "ui off", "ui update off" -> {
                    // disable auto-updates and cancel any pending update
                    togglService.updateToggl(Toggl.FRONTEND_UPDATES, false, false)
                    frontendUpdater.setAutoUpdateState(false)
                    // The message shown depends on whether cancelPendingFrontendUpdate reports
                    // that something was cancelled.
                    if (frontendUpdater.cancelPendingFrontendUpdate(true)) {
                        alertManager.showMessage(
                            "Frontend Manager",
                            "Frontend auto-updates disabled (and pending update was cancelled)."
                        )
                    } else
                        alertManager.showMessage(
                            "Frontend Manager",
                            "Frontend auto-updates disabled."
                        )
                }

                "ui cancel", "ui update cancel" -> {
                    // cancel the current update
                    GlobalScope.launch(defaultBackgroundDispatcher) {
                        delay(1000)
                        frontendUpdater.cancelPendingFrontendUpdate(false)
                    }
                }

                "ui reset", "ui update reset" -> {
                    // remove all updates
                    GlobalScope.launch(defaultBackgroundDispatcher) {
                        delay(2000)
                        frontendUpdater.clearFrontendUpdates()
                    }
                }

                else -> {
                    if (commands[1] == "update") {

                        // The expression evaluates to 2, so this branch is the bare "ui update"
                        // form.
                        if (commands.size == "ui update".split(" ").size) {
                            GlobalScope.launch(defaultBackgroundDispatcher) { frontendUpdater.checkForUpdates(false, true, false) }
                        } else {

                            // Only the third word is used, so "ui update abc1234 extra" ignores
                            // "extra".
                            var version = commands[2]
                            // Exactly seven hex characters, such as "abc1234", are taken as a
                            // commit and passed on as given.
                            if (version.matches("^([0-9a-fA-F]){7}$".toRegex())) {
                                GlobalScope.launch(defaultBackgroundDispatcher) {
                                    val downloadResult = frontendUpdater.downloadFrontend(version, false, false)
                                    // Installation happens only when the download result is a
                                    // Right.
                                    if (downloadResult.isRight) {
                                        frontendUpdater.installPendingFrontendUpdate()
                                    }
                                }
                            } else {
                                // if a version like 0.2.5 is given, we have to extract the correct release or hotfix branch
                                Version.from(version)?.let {
                                    // For "0.3.0" the patch is 0, so a "release/" name is built,
                                    // while "0.2.5" gets a "hotfix/" name. If Version.from returns
                                    // null, the raw word is downloaded unchanged.
                                    version = if (it.patch == 0) {
                                        "release/" + it.toString(".", true, false, true)
                                    } else {
                                        "hotfix/" + it.toString(".", true, false)
                                    }
                                }

                                GlobalScope.launch(defaultBackgroundDispatcher) {
                                    val downloadResult = frontendUpdater.downloadFrontend(version, false)
                                    if (downloadResult.isRight) {
                                        frontendUpdater.installPendingFrontendUpdate()
                                    }
                                }
                            }

                        }
                    } else {
                        // Any two-or-more-word command outside the cases above, such as "ui help",
                        // ends up here.
                        showHelp = true
                    }
                }
            }
        }

        if (showHelp) {
            val helpCommands =
                "Commands available:\nui help: show help\nui update: check for updates\nui update <version>\nui update <commit>\nui cancel: cancel downloaded update\nui reset: remove frontend updates\nui on: enable auto-updates\nui off: disable auto-updates"

            alertManager.showMessage(
                "Frontend Updater",
                helpCommands
            )
        }

        // Background work has not finished yet, so success or failure of a download is never
        // reported in this response.
        return Response.noContent
    }
}
