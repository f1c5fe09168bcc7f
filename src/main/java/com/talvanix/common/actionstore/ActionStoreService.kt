/*
 * Maps each execution action to its legacy form and hands the list to legacy core in one call.
 */
package com.talvanix.common.actionstore

import com.talvanix.common.legacy.LegacyCore
import com.talvanix.common.legacy.toLegacyAction

class ActionStoreService(private val legacyCore: LegacyCore) {

    fun addToLocalQueueAndExecuteActions(actionsToExecute: Collection<ExecutionAction>) {
        legacyCore.actionStoreAddToLocalQueueAndExecuteActions(actionsToExecute.map { it.toLegacyAction() })
    }
}
