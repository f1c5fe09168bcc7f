/*
 * Exception that carries an ActionFailure reason, with or without an underlying cause.
 */
package com.talvanix.common.actionstore

class InvalidActionException : Exception {
    constructor(reason: ActionFailure.Reason) : super() { this.reason = reason }
    constructor(reason: ActionFailure.Reason, cause: Throwable) : super(cause) { this.reason = reason }

    val reason: ActionFailure.Reason
}
