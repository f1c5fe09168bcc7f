/*
 * Checks which commit a branch currently points to and downloads the frontend build for a given
 * commit into a file. URL templates and an optional authorization value come from app settings
 * through createOrNull, which returns null when either URL is missing. getLatestCommit and
 * downloadFrontend both run their HTTP calls on networkRequestDispatcher and report results as
 * Either, with Left carrying an error text. downloadFrontend also writes the downloaded bytes
 * through FileManager and reports a user-facing message through the caller's feedback callback.
 */
package com.talvanix.common.features.frontend

import com.talvanix.common.app.settings.AppSettingProvider
import com.talvanix.common.os.FileManager
import com.talvanix.common.utils.logger
import com.talvanix.platform.networkRequestDispatcher
import io.ktor.client.HttpClient
import io.ktor.client.call.receive
import io.ktor.client.features.ServerResponseException
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import it.czerwinski.kotlin.util.Either
import it.czerwinski.kotlin.util.Left
import it.czerwinski.kotlin.util.Right
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * API for checking the latest frontend commit of a branch and downloading the frontend.
 *
 * App setting keys:
 * - version check url template: "application.components.frontend_updater.url.check_version", `$branch` is replaced
 * - download url template: "application.components.frontend_updater.url.download", `$commit` is replaced
 * - authorization: "application.components.frontend_updater.headers.authorization"
 */
class FrontendUpdaterApi(
    private val branchUpdaterUrlTemplate: String,
    private val downloadByCommitUrlTemplate: String,
    private val downloadAuthorizationHeader: String?,
    private val fileManager: FileManager
) {

    /**
     * The JSON feature lets get<JsonObject> parse the response body directly into a JsonObject.
     */
    private val client = HttpClient {
        install(JsonFeature) {
            serializer = KotlinxSerializer()
        }
    }

    /**
     * The response is expected to map branch names to commits, so {"main":"abc123"} with branch
     * "main" yields Right("abc123"). A missing key yields Left("Failed to parse response"). A
     * non-primitive value makes jsonPrimitive throw, which lands in the generic catch.
     */
    suspend fun getLatestCommit(branch: String): Either<String, String> {

        val url = branchUpdaterUrlTemplate.replace(
            oldValue = "\$branch",
            newValue = branch
        )

        return withContext(networkRequestDispatcher) {

            try {
                val json = client.get<JsonObject>(url)

                val version = json[branch]?.jsonPrimitive?.content
                version?.let { Right(it) } ?: Left("Failed to parse response")
            } catch (e: ServerResponseException) {
                // Ktor raises ServerResponseException for 5xx responses, so a missing branch is
                // told apart from other server errors only by this text in the message.
                if (e.message?.contains("does not exist in repository") == true) {
                    logger.d { "Branch $branch does not exist" }
                    Left("Branch does not exist")
                } else {
                    logger.e(e) { "Server exception while checking latest commit of branch $branch" }
                    Left("Failed with server exception $e")
                }
            } catch (e: Exception) {
                logger.e(e) { "Unexpected exception while checking latest commit of branch $branch" }
                Left("Failed with unexpected exception: $e")
            }
        }
    }

    /**
     * feedbackDispatcher receives a silence flag and a lazily built message. Every path calls it
     * exactly once except the require checks. Right is returned only when the bytes were written
     * to destinationPath.
     */
    suspend fun downloadFrontend(
        commit: String,
        destinationPath: String,
        silentStatus: Boolean,
        silentErrors: Boolean,
        feedbackDispatcher: (Boolean, () -> String) -> Unit
    ): Either<String, Unit> {

        // require throws IllegalArgumentException instead of returning Left, so callers must pass
        // a non-empty commit.
        require(commit.isNotEmpty())

        val url = downloadByCommitUrlTemplate.replace(
            oldValue = "\$commit",
            newValue = commit
        )

        require(url.isNotEmpty())

        // These are assigned inside the withContext block; if the request throws, body and status
        // stay null and errorMessage holds the exception text.
        var body: ByteArray? = null
        var status: HttpStatusCode? = null
        var errorMessage = ""

        withContext(networkRequestDispatcher) {
            try {
                val response: HttpResponse = client.get(url) {
                    // The header is added only when the setting exists and is non-empty.
                    downloadAuthorizationHeader?.let {
                        if (it.isNotEmpty()) {
                            this.header(HttpHeaders.Authorization, it)
                        }
                    }
                }
                body = response.receive()
                status = response.status
            } catch (e: Exception) {
                errorMessage = "Download threw exception: $e"
                logger.e(e) { "Failed to download frontend for commit $commit" }
            }
        }

        val message: String
        val isStatusSuccess: Boolean
        // Only an exact 200 with a body counts as success; any other 2xx status falls to the
        // failure branch.
        if (status == HttpStatusCode.OK && body != null) {
            // An existing pending file is replaced only by a successful download.
            if (fileManager.fileExists(destinationPath)) {
                // A failed delete returns early with its own error, so the final dispatch below is
                // skipped for this case.
                if (!fileManager.removeFile(destinationPath)) {
                    feedbackDispatcher(silentErrors) { "Failed to delete existing frontend file." }
                    return Left("Failed to delete existing file at destination path.")
                }
            }
            if (fileManager.write(destinationPath, body!!)) {
                message = "Frontend update downloaded.\nPlease restart the app to use it."
                isStatusSuccess = true
            } else {  // failed to write downloaded bytes to given path
                errorMessage = "Failed to write database to $destinationPath"
                message = "Frontend downloaded but failed to set it as a pending update. Please try again."
                isStatusSuccess = false
            }
        } else {
            isStatusSuccess = false
            // A null status means the request threw, so the exception text set earlier is kept as
            // the error.
            if (status != null) errorMessage = "Download failed with status $status"
            // For example, 404 suggests a wrong commit, while 502 or 504 from the server are
            // reported as a wrong branch.
            message = when {
                status == HttpStatusCode.NotFound ->
                    "Frontend download failed.\nPlease make sure the commit you used exists."
                status == HttpStatusCode.BadGateway ||
                        status == HttpStatusCode.GatewayTimeout ->
                    "Frontend download failed.\nPlease make sure the branch you used exists."
                status == null ->
                    "Frontend download failed unexpectedly.\nPlease try again later."
                else -> "Frontend download failed with status: $status"
            }
        }

        // Success messages are shown according to silentStatus and failures according to
        // silentErrors, so a caller can mute one kind without the other.
        return if (isStatusSuccess) {
            feedbackDispatcher(silentStatus) { message }
            Right(Unit)
        } else {
            feedbackDispatcher(silentErrors) { message }
            Left(errorMessage)
        }
    }

    companion object {
        private const val APP_SETTING_PREFIX = "application.components.frontend_updater"

        /**
         * Both URL templates are required and the authorization value is optional, so a null from
         * findValueForKey for it still builds the API.
         */
        fun createOrNull(
            appSettingsProvider: AppSettingProvider,
            fileManager: FileManager
        ): FrontendUpdaterApi? {

            val branchUpdaterUrlTemplate =
                appSettingsProvider.findValueForKey("$APP_SETTING_PREFIX.url.check_version")
            val downloadByCommitUrlTemplate =
                appSettingsProvider.findValueForKey("$APP_SETTING_PREFIX.url.download")
            val downloadAuthorizationHeader =
                appSettingsProvider.findValueForKey("$APP_SETTING_PREFIX.headers.authorization")

            return if (branchUpdaterUrlTemplate == null || downloadByCommitUrlTemplate == null) {
                null
            } else {
                FrontendUpdaterApi(
                    branchUpdaterUrlTemplate = branchUpdaterUrlTemplate,
                    downloadByCommitUrlTemplate = downloadByCommitUrlTemplate,
                    downloadAuthorizationHeader = downloadAuthorizationHeader,
                    fileManager = fileManager
                )
            }
        }
    }
}
