/*
 * Converts a simulation-task-marked event to and from the generic execution action record. The
 * task number travels as the string key and the optional boolean payload as JSON text. The
 * companion's doWrap rebuilds the typed action from a stored record, and fields builds the record
 * from a typed action, so the two must stay symmetric.
 */
package com.talvanix.examreview.features.simulation.actionstore

import com.talvanix.common.actionstore.ExecutionAction
import com.talvanix.common.actionstore.ExecutionActionWrapper
import com.talvanix.examreview.features.actionstore.CpaActionType
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

data class SimulationTaskMarkedAction(
    val simulationTaskNumber: Int,
    val payload: Payload?,
    override val created: Instant,
) : ExecutionAction {

    @Serializable
    data class Payload(val value: Boolean)

    override val actionType: Short = CpaActionType.SIMULATION_TASK_MARKED.value

    companion object : ExecutionActionWrapper<SimulationTaskMarkedAction>() {

        override fun doWrap(action: ExecutionAction): SimulationTaskMarkedAction {
            // toInt throws if strKey is not a plain integer, and an empty payload reads back as
            // null; for example, strKey "7" with payload "" yields task 7 with no payload.
            return SimulationTaskMarkedAction(
                simulationTaskNumber = action.fields.strKey.toInt(),
                payload = if (action.fields.payload == "") null else Json.decodeFromString<Payload?>(
                    action.fields.payload,
                ),
                created = action.created,
            )
        }

    }

    // An absent payload is stored as an empty string
    override val fields = ExecutionAction.Fields(
        strKey = simulationTaskNumber.toString(),
        payload = payload?.let { Json.encodeToString(it) } ?: "",
    )

}
