/*
 * Reads rows of the "simulation_task_exhibit" table in the sims content database into
 * SimulationTaskExhibitRow values, linking each exhibit to its task through simulation_task_id,
 * with a tab index and a name.
 */
package com.talvanix.examreview.features.simulation

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.simulation.model.SimulationTaskExhibitRow

class SimulationTaskExhibitDao(
    dbManager: LegacyDatabaseManager
): AbstractContentDao<SimulationTaskExhibitRow>(dbManager, ContentDatabase.SIMS.filename, "simulation_task_exhibit") {
    override fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row): SimulationTaskExhibitRow {
        val id = row.valuesByColumn["id"]!!.getInteger()!!.toInt()
        val simulationTaskId = row.valuesByColumn["simulation_task_id"]!!.getInteger()!!.toInt()
        val tabIndex = row.valuesByColumn["tab_index"]!!.getInteger()!!.toInt()
        // All four columns are required, and name is read as text; a missing or null value makes
        // the non-null assertions throw.
        val name = row.valuesByColumn["name"]!!.getText()!!
        return SimulationTaskExhibitRow(id, simulationTaskId, tabIndex, name)
    }
}
