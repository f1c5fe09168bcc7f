/*
 * Persists each toggle's enabled state as JSON in a file under statePath. Reads are served from an
 * in-memory snapshot that is loaded once at construction. update builds a copied map, writes it
 * through FileManager and replaces the cached snapshot only after the write succeeds.
 */
package com.talvanix.common.features.toggls

import co.touchlab.stately.concurrency.value
import com.talvanix.common.features.toggls.model.Toggl
import com.talvanix.common.features.toggls.model.TogglState
import com.talvanix.common.os.FileManager
import com.talvanix.common.utils.extensions.left
import com.talvanix.common.utils.extensions.right
import com.talvanix.common.utils.logger
import io.ktor.utils.io.charsets.encodeToByteArray
import it.czerwinski.kotlin.util.Either
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TogglStateDao(
    private val statePath: String,
    private val fileManager: FileManager
) {

    /**
     * Readers always see a whole snapshot, because updates replace it instead of mutating it.
     */
    private val cached = AtomicReference(loadData())

    private fun loadData(): TogglStateData {
        val path = fileManager.addPathComponent(statePath, TOGGLS_FILENAME)
        val data = fileManager.read(path)?.decodeToString()

        // A missing or empty file means there are no stored states, so every toggle falls back to
        // its defaultValue.
        if (data.isNullOrEmpty()) return TogglStateData(statesByKey = emptyMap())

        return try {
            Json.decodeFromString<TogglStateData>(data)
        } catch (e: Exception) {
            logger.e(e) { "Failed to load toggl states" }
            TogglStateData(statesByKey = emptyMap())
        }
    }

    private fun saveData(data: TogglStateData): Boolean {
        val path = fileManager.addPathComponent(statePath, TOGGLS_FILENAME)
        val encoded =Json.encodeToString(data)
        val dataAsByteArray = Charsets.UTF_8.newEncoder().encodeToByteArray(encoded, 0, encoded.length)
        if(fileManager.write(path, dataAsByteArray)) {
            cached.value = data
            return true
        }
        return false
    }

    fun getAll(): Collection<TogglState> = cached.value.statesByKey.values
    fun get(togglKey: String): TogglState? = cached.value.statesByKey[togglKey]

    fun update(toggl: Toggl, state: TogglState): Either<Unit, Boolean> {
        val oldState = get(toggl.key)
        // The new value is compared against the effective previous value. For example, with
        // defaultValue true and no stored state, enabling gives changed false, yet the state is
        // still written because oldState is null.
        val changed = state.enabled != (oldState?.enabled ?: toggl.defaultValue)

        if (oldState == null || changed) {
            val newData = TogglStateData(
                statesByKey = cached.value.statesByKey.toMutableMap().apply {
                    put(toggl.key, state)
                }
            )
            // When the write fails, the cache keeps the old snapshot and Left reports the error to
            // the caller.
            if(!saveData(newData)) {
                logger.w { "Failed to save toggl state" }
                return left(Unit)
            }

            cached.value = newData
        }

        return right(changed)
    }

    companion object {
        private const val TOGGLS_FILENAME = "toggl.json"
    }

    @Serializable
    data class TogglStateData(
        val statesByKey: Map<String, TogglState>
    )
}
