/*
 * Records whether a simulation task is marked as an action keyed by its task number, not its id,
 * with the flag as payload and the current time. The action is handed to the action store, which
 * queues it locally and executes it.
 */
package com.talvanix.examreview.features.simulation

import com.talvanix.common.actionstore.ActionStoreService
import com.talvanix.examreview.features.producthierarchy.service.PHSimulationTask
import com.talvanix.examreview.features.simulation.actionstore.SimulationTaskMarkedAction
import kotlinx.datetime.Clock

class SimulationService(
    private val actionStoreService: ActionStoreService
) {
    fun setSimulationTaskMarked(simTask: PHSimulationTask, marked: Boolean) {
        actionStoreService.addToLocalQueueAndExecuteActions(
            actionsToExecute = listOf(
                SimulationTaskMarkedAction(
                    simTask.taskNumber,
                    SimulationTaskMarkedAction.Payload(marked),
                    Clock.System.now()
                )
            )
        )
    }
}
