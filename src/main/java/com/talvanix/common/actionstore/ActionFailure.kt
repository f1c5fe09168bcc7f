/*
 * Pairs an action id with an enum reason; each reason carries a short abbreviation string.
 */
package com.talvanix.common.actionstore

data class ActionFailure(val actionId: Long, val reason: Reason) {
    enum class Reason(val abbrev: String) {
        Exception("EX"),
        InvalidPayload("IP"),
        UnknownUser("UU"),
        ResourceNotFound("RNF"),
        BulkFailure("BF"),
        UnknownActionType("UAT")
    }
}
