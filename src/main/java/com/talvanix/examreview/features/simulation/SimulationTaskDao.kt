/*
 * Reads rows of the "simulation_task" table in the sims content database into SimulationTaskRow
 * values, each holding an id and a task number.
 */
package com.talvanix.examreview.features.simulation

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.simulation.model.SimulationTaskRow

class SimulationTaskDao(
    dbManager: LegacyDatabaseManager
): AbstractContentDao<SimulationTaskRow>(dbManager, ContentDatabase.SIMS.filename, "simulation_task") {
    override fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row): SimulationTaskRow {
        // Both columns must exist and be non-null, or the non-null assertions throw.
        val id = row.valuesByColumn["id"]!!.getInteger()!!.toInt()
        val taskNumber = row.valuesByColumn["task_number"]!!.getInteger()!!.toInt()
        return SimulationTaskRow(id, taskNumber)
    }
}
