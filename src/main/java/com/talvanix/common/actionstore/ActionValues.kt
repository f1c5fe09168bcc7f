/*
 * Holds the defaults that ExecutionAction.Fields uses for unset keys and payload.
 */
package com.talvanix.common.actionstore

object ActionValues {
    const val EMPTY_INT_KEY = 0L
    const val EMPTY_STR_KEY = ""
    const val EMPTY_PAYLOAD = ""
}
