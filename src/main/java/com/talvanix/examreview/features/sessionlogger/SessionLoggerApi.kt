/*
 * Turns stored session log rows into a track-hits request and posts it as JSON on the network
 * dispatcher. Each row's data column is parsed as a JSON object for that hit's parameters. The
 * student id, platform, app version and machine id are filled in from current state. A missing URL
 * or a failed post comes back as a Left message, not a thrown exception.
 */
package com.talvanix.examreview.features.sessionlogger

import com.talvanix.common.app.AppBundleSettings
import com.talvanix.common.app.DeviceSettings
import com.talvanix.common.app.Platform
import com.talvanix.common.app.settings.AppSettingProvider
import com.talvanix.common.utils.logger
import com.talvanix.examreview.features.authentication.ActivationService
import com.talvanix.examreview.features.sessionlogger.api.TrackHitsRequest
import com.talvanix.examreview.features.sessionlogger.api.TrackHitsResponse
import com.talvanix.examreview.features.sessionlogger.model.SessionLogRow
import com.talvanix.platform.networkRequestDispatcher
import io.ktor.client.HttpClient
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.contentType
import it.czerwinski.kotlin.util.Either
import it.czerwinski.kotlin.util.Left
import it.czerwinski.kotlin.util.Right
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Sends stored session log rows to the session-log server, whose URL is the app setting
 * "application.components.session_logger.url.track_hits".
 */
class SessionLoggerApi(
    private val appSettingProvider: AppSettingProvider,
    private val deviceSettings: DeviceSettings,
    private val activationService: ActivationService,
    private val appBundleSettings: AppBundleSettings,
) {
    /**
     * One client per instance, with a kotlinx serializer, so request and response bodies are
     * encoded and decoded as JSON.
     */
    private val client = HttpClient {
        install(JsonFeature) {
            serializer = KotlinxSerializer()
        }
    }

    suspend fun trackHits(rows: List<SessionLogRow>): Either<String, TrackHitsResponse> {
        // A missing setting returns Left before any row is converted.
        val url = appSettingProvider.findValueForKey(TRACK_HITS_URL_KEY)
            ?: return Left("Session log server is not configured")
        // Rows are converted before the network call. A row whose data is not a JSON object throws
        // from here, outside the try below.
        val request = TrackHitsRequest(rows.map { it.toHit() })

        return withContext(networkRequestDispatcher) {
            try {
                Right(client.post<TrackHitsResponse>(url) {
                    contentType(ContentType.Application.Json)
                    body = request
                })
            } catch (e: Exception) {
                // Only Exception is caught here; other throwables propagate.
                logger.e(e) { "Failed to send ${rows.size} session log hits" }
                Left("Failed to send session log hits: $e")
            }
        }
    }

    private fun SessionLogRow.toHit(): TrackHitsRequest.Hit {
        val params = Json.parseToJsonElement(data).jsonObject
        // uid is read for each row from the currently activated student and is null when none is
        // activated. v falls back to the app's short version when data has no string v. qt is null
        // unless the value is an integer.
        return TrackHitsRequest.Hit(
            sid = sessionUid,
            wi = windowId,
            ht = type,
            uri = params.text("uri"),
            uid = activationService.getActivatedStudent()?.activationCode?.studentId?.toString(),
            pm = if (deviceSettings.platform == Platform.AndroidTablet) TrackHitsRequest.Platform.AndroidTablet
                else TrackHitsRequest.Platform.AndroidPhone,
            v = params.text("v") ?: appBundleSettings.version.toShortString(),
            did = deviceSettings.machineId.toString(),
            cv = params.text("cv"),
            qt = params["qt"]?.jsonPrimitive?.intOrNull,
        )
    }

    /**
     * Returns the primitive's content, or null when the key is absent or holds JSON null. A nested
     * object or array makes jsonPrimitive throw.
     */
    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull

    companion object {
        const val TRACK_HITS_URL_KEY = "application.components.session_logger.url.track_hits"
    }
}
