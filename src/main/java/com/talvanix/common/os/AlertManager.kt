package com.talvanix.common.os

/**
 * Interface for generic notifications.
 */
fun interface AlertManager {
    /**
     * The only abstract method, so an implementation can be supplied as a lambda.
     */
    fun showMessage(title: String, message: String)
}
