/*
 * Records page views, visibility changes, activity and keep-alive events per window as session log
 * rows in a local store, and uploads them in batches. Logging runs only while enabled, which needs
 * an activated student and a non-empty content version; a hit attempted before logging is first
 * enabled can be kept and replayed. Each page hit continues the current session or starts a new
 * one after a long gap, and restarts a repeating timer that writes alive rows while the page stays
 * visible. Sync reads every stored row oldest first under a mutex, sends them, and deletes the
 * sent rows only on success.
 */
package com.talvanix.examreview.features.sessionlogger

import co.touchlab.stately.concurrency.AtomicBoolean
import co.touchlab.stately.concurrency.value

import com.talvanix.common.features.content.ContentManager
import com.talvanix.common.legacy.LegacyCore
import com.talvanix.common.utils.Version
import com.talvanix.common.utils.logger
import com.talvanix.examreview.features.authentication.ActivationService
import com.talvanix.examreview.features.sessionlogger.entity.HitType
import com.talvanix.examreview.features.sessionlogger.model.SessionLogRow
import com.talvanix.platform.Timer
import com.talvanix.platform.networkRequestDispatcher
import com.talvanix.platform.randomUUID

import it.czerwinski.kotlin.util.Left
import it.czerwinski.kotlin.util.Right

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Suppress("MemberVisibilityCanBePrivate")
class SessionLoggerService(
    private val dao: SessionLogDao,
    private val legacyCore: LegacyCore,
    private val appVersion: Version,
    private val api: SessionLoggerApi,
    private val activationService: ActivationService,
    private val contentManager: ContentManager,
    private val isAppPaused: () -> Boolean,
) {

    companion object {

        /**
         * A hit more than this many seconds after the previous one gets a fresh session uid;
         * because lastHit starts at DISTANT_PAST, the first hit always does.
         */
        private const val MAX_INTERVAL_BETWEEN_HITS_SECONDS = 1800 // 30 min
        /**
         * Serves both as the timer period, once converted to milliseconds, and as the minimum gap
         * since the last hit and since the last alive row before another alive row is written.
         */
        private const val ALIVE_INTERVAL_SECONDS = 600 // 10 min

        internal fun generateSessionUid(): String = randomUUID()

    }

    // region State

    private val enabled = AtomicBoolean(false)

    internal var isEnabled: Boolean
        get() = enabled.value
        set(value) {
            // Disabling while the last event is visible first writes a hidden row; this must
            // happen before enabled is cleared, because logPageHidden returns early when disabled.
            val wasEnabled = enabled.value
            if (value != wasEnabled) {
                if (wasEnabled && lastEvent.value?.visible == true) {
                    logPageHidden()
                }
                enabled.value = value
                if (value) { // TODO: check that
                    trackFailedHits.value = false
                }
            }
        }

    /**
     * Starts true so a hit made before logging is first enabled is remembered; it turns false on
     * the first logged hit, on a retry, or when logging is enabled.
     */
    private val trackFailedHits = AtomicBoolean(true)
    private val failedHit = AtomicReference<FailedHit?>(null)
    private val lastEvent = AtomicReference<Event?>(null)
    private val currentSessionUid = AtomicReference<String?>(null)
    /**
     * DISTANT_PAST makes the first hit start a new session and lets the first timer check pass its
     * gap tests.
     */
    private val lastHit = AtomicReference(Instant.DISTANT_PAST)
    private val lastAlive = AtomicReference(Instant.DISTANT_PAST)
    private val syncMutex = Mutex()

    // endregion

    // region Status update and retry

    internal fun updateEnabledStatus() {
        // Assigning through the property, not the backing flag, runs the setter's hidden-row and
        // tracking side effects.
        val isEnabled = activationService.getActivatedStudent() != null
                && contentManager.activeContentVersionString.isNotEmpty()
        this.isEnabled = isEnabled
    }

    /**
     * Returns true whenever a hit was stored, whatever the insert returned; the hit is cleared
     * after the call and tracking is switched off, so it is replayed at most once.
     */
    internal fun retryLastFailedHit(): Boolean {
        val failedHit = failedHit.value
        return if (failedHit != null) {
            logPageHit(failedHit.windowId, failedHit.path)
            this.failedHit.value = null
            trackFailedHits.value = false
            true
        } else false
    }

    // endregion

    // region Create

    private fun getCommonDataParameters(): MutableMap<String, JsonElement> {
        return mutableMapOf<String, JsonElement>().apply {
            val contentVersion = legacyCore.activeContentVersionString
            // The content version is omitted when empty, while the app version is always included.
            if (contentVersion.isNotEmpty())
                put("cv", JsonPrimitive(contentVersion))
            put("v", JsonPrimitive(appVersion.toShortString()))
        }
    }

    /**
     * With reset a new uid is generated and stored; otherwise the stored uid is returned, created
     * lazily when none exists yet.
     */
    private fun getCurrentSessionUid(reset: Boolean = false): String {
        return if (reset) {
            val uid = generateSessionUid()
            currentSessionUid.value = uid
            uid
        } else currentSessionUid.value ?: getCurrentSessionUid(true)
    }

    /**
     * Default arguments are evaluated on every call, so callers that omit them get the current
     * session, the current time and fresh common parameters; time is stored in whole epoch seconds
     * and params as JSON text.
     */
    private fun createLog(
        windowId: Int,
        type: HitType,
        sessionUid: String = getCurrentSessionUid(),
        time: Instant = Clock.System.now(),
        params: Map<String, JsonElement> = getCommonDataParameters(),
    ) = SessionLogRow(
        sessionUid = sessionUid,
        windowId = windowId,
        type = type,
        time = time.epochSeconds,
        data = JsonObject(params).toString(),
    )

    // endregion

    // Region Events

    internal data class FailedHit(
        val windowId: Int,
        val path: String,
    )

    internal data class Event(
        val windowId: Int,
        val visible: Boolean,
    )

    fun logPageHit(windowId: Int, path: String): Boolean {
        if (!isEnabled) {
            if (trackFailedHits.value) {
                failedHit.value = FailedHit(windowId, path)
            }
            return false
        }
        if (trackFailedHits.value) {
            trackFailedHits.value = false
            failedHit.value = null
        }
        lastEvent.value = Event(windowId, visible = true)
        val now = Clock.System.now()
        val dateLastHit = lastHit.value
        // Example: a hit 1801 seconds after the previous one gives 1801 > 1800 and a new session,
        // while exactly 1800 seconds keeps the current uid.
        val forceNewSession = (now - dateLastHit).inWholeSeconds > MAX_INTERVAL_BETWEEN_HITS_SECONDS
        val sessionUid = getCurrentSessionUid(forceNewSession)
        val params = getCommonDataParameters()
            .apply { put("uri", JsonPrimitive(path)) }
        val log = createLog(windowId, HitType.PageView, sessionUid, now, params)
        // lastHit is updated before the timer restarts, so the timer's gaps are measured from this
        // hit.
        lastHit.value = now
        resetAliveTimer()
        return dao.insert(log)
    }

    fun logPageVisible(windowId: Int? = null): Boolean {
        if (!isEnabled)
            return false
        val event = lastEvent.value
        // The window falls back to the last event's; with neither, nothing is written.
        val wId = windowId ?: event?.windowId
        ?: return false // wId is null at this point
        // lastEvent is replaced only when it differs, but a row is written even if the window was
        // already visible.
        if (event == null || !event.visible || event.windowId != wId) {
            lastEvent.value = Event(wId, visible = true)
        }
        val log = createLog(wId, HitType.PageVisible)
        return dao.insert(log)
    }

    fun logPageHidden(windowId: Int? = null): Boolean {
        if (!isEnabled)
            return false
        val event = lastEvent.value
        val wId = windowId ?: event?.windowId
        ?: return false // wId is null at this point
        if (event == null || event.visible || event.windowId != wId) {
            lastEvent.value = Event(wId, visible = false)
        }
        val log = createLog(wId, HitType.PageHidden)
        return dao.insert(log)
    }

    internal fun logPageActive(windowId: Int): Boolean {
        if (!isEnabled)
            return false
        lastEvent.value = Event(windowId, visible = true)
        val log = createLog(windowId, HitType.PageActive)
        return dao.insert(log)
    }

    fun logPageAlive(windowId: Int): Boolean {
        if (!isEnabled)
            return false
        lastEvent.value = Event(windowId, visible = true)
        val now = Clock.System.now()
        // lastAlive is what the timer compares against, so each alive row pushes the next one at
        // least 600 seconds later.
        lastAlive.value = now
        val log = createLog(windowId, HitType.PageAlive, time = now)
        return dao.insert(log)
    }

    // endregion

    // region Alive timer

    private val aliveTimer = AtomicReference<Timer?>(null)

    private fun resetAliveTimer() {
        // The previous timer is cancelled so that only the one started by the latest hit keeps
        // ticking.
        aliveTimer.value?.cancel()
        val delay = ALIVE_INTERVAL_SECONDS * 1000L // milliseconds
        val timer = Timer(
            name = "com.talvanix.timer.session_logger",
            interval = delay,
            delay = delay,
        ) {
            val event = lastEvent.value
                ?: return@Timer // TODO: check if it happens when no hit was logged
            // No alive rows are written while the app is paused, logging is disabled or the last
            // window is hidden.
            if (isAppPaused() || !isEnabled || !event.visible)
                return@Timer
            val now = Clock.System.now()
            val difference = now - lastHit.value
            // Both gaps must exceed 600 whole seconds; a tick at exactly 600 seconds after the hit
            // does not qualify, while one at 1200 seconds with an older lastAlive writes a row.
            if (difference.inWholeSeconds > ALIVE_INTERVAL_SECONDS) {
                val diff = (now - lastAlive.value).inWholeSeconds
                if (diff > ALIVE_INTERVAL_SECONDS)
                    logPageAlive(event.windowId)
            }
        }
        aliveTimer.value = timer
        timer.start()
    }

    // endregion

    // region Sync

    private suspend fun reportSessionLogs(): Boolean = syncMutex.withLock {
        // Rows are read in ascending id order, so the last one has the highest id sent.
        val logs = dao.getAllSortedById(descending = false)
        if (logs.isEmpty()) return true
        // On failure the warning is logged and the rows stay for the next sync; on success rows up
        // to the last sent id are dropped.
        return when (val result = api.trackHits(logs)) {
            is Left -> {
                logger.w { result.value }
                false
            }
            is Right -> {
                dao.dropSessionLogsUpToId(logs.last().id)
                true
            }
        }
    }

    /**
     * Launch is fire-and-forget, so the upload result is ignored; overlapping calls are serialised
     * by syncMutex inside reportSessionLogs.
     */
    internal fun syncInBackground(delayMillis: Long = 0L) {
        GlobalScope.launch(networkRequestDispatcher) {
            if (delayMillis > 0)
                delay(delayMillis)
            reportSessionLogs()
        }
    }

    // endregion

}
