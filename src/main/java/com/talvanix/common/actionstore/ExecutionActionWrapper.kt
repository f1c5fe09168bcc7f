/*
 * Gives subclasses JSON helpers for action payloads and a wrap step that turns a generic
 * ExecutionAction into the subclass's type T. Subclasses implement doWrap, and callers go through
 * wrap, which checks the result before returning it.
 */
package com.talvanix.common.actionstore

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

abstract class ExecutionActionWrapper<T : ExecutionAction> {
    @ExperimentalSerializationApi
    inline fun <reified T> serializePayload(payload: T?): String {
        return if (payload != null) {
            Json.encodeToString(payload)
        } else ""
    }

    protected fun isPayloadEmpty(payload: String): Boolean {
        return payload.isBlank() || payload == "null"
    }

    @ExperimentalSerializationApi
    inline fun <reified T> parsePayload(payload: String): T? {
        return if (payload != "") {
            Json.decodeFromString<T?>(payload)
        } else null
    }

    fun wrap(action: ExecutionAction): T {
        val wrappedAction = doWrap(action)
        // Throws IllegalStateException when doWrap returns an action whose type differs from the
        // input's.
        check(wrappedAction.actionType == action.actionType)
        return wrappedAction
    }

    protected abstract fun doWrap(action: ExecutionAction): T
}
