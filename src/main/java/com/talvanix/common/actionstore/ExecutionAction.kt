/*
 * Describes an action by type code, creation time and Fields holding integer key, string key and
 * payload.
 */
package com.talvanix.common.actionstore

import kotlinx.datetime.Instant

interface ExecutionAction {
    val actionType: Short

    val created: Instant

    val fields: Fields

    data class Fields(
        val intKey: Long = ActionValues.EMPTY_INT_KEY,
        val strKey: String = ActionValues.EMPTY_STR_KEY,
        val payload: String = ActionValues.EMPTY_PAYLOAD
    )
}
