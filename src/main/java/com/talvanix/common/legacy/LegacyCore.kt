package com.talvanix.common.legacy

interface LegacyCore {

    val activeContentVersionString: String

    val contentEnvironment: String

    val homepagePath: String

    val databaseManager: LegacyDatabaseManager

    fun validateActivation(activationCode: String): Boolean

    /**
     * Queues the actions locally and runs them. A single Boolean covers the whole list, with no
     * result per action.
     */
    fun actionStoreAddToLocalQueueAndExecuteActions(actions: List<ActionStoreAction>): Boolean

    /**
     * Data class representing a locally performed action, to be queued and executed
     * through the action store
     */
    data class ActionStoreAction(
        val action: Short,
        val intKey: Long,
        val strKey: String,
        val created: Long,
        val payload: String
    )
}
