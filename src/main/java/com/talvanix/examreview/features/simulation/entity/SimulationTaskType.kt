/*
 * Lists the simulation task kinds, each carrying separate strings for the database, the API and
 * the action store, all equal to the constant's name here.
 */
package com.talvanix.examreview.features.simulation.entity

import com.talvanix.common.data.entity.DbEnum

enum class SimulationTaskType(
    override val dbValue: String,
    val apiValue: String,
    val actionStoreValue: String,
) : DbEnum {

    HTML(
        dbValue = "HTML",
        apiValue = "HTML",
        actionStoreValue = "HTML",
    ),
    RESEARCH(
        dbValue = "RESEARCH",
        apiValue = "RESEARCH",
        actionStoreValue = "RESEARCH",
    ),
    COMM(
        dbValue = "COMM",
        apiValue = "COMM",
        actionStoreValue = "COMM",
    ),
    DRS(
        dbValue = "DRS",
        apiValue = "DRS",
        actionStoreValue = "DRS",
    ),
    ;

    companion object {

        /**
         * The lookup maps are built once from every constant. An unknown string gives null from
         * get, and if two constants shared a value, associateBy would keep the later one.
         */
        val instanceByApiValue: Map<String, SimulationTaskType> = values().associateBy { it.apiValue }

        val instanceByDbValue: Map<String, SimulationTaskType> = values().associateBy { it.dbValue }

        val instanceByActionStoreValue: Map<String, SimulationTaskType> =
            values().associateBy { it.actionStoreValue }

    }

    /**
     * Printing a type yields its database string, so string templates produce the stored form.
     */
    override fun toString(): String = dbValue

}
