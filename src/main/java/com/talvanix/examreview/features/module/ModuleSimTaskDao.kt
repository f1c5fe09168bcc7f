/*
 * Turns records of the module_sim_task table in the main content database into ModuleSimTaskRow
 * links between a module and a simulation task, each with its menu_order position.
 */
package com.talvanix.examreview.features.module

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.module.model.ModuleSimTaskRow

class ModuleSimTaskDao(dbManager: LegacyDatabaseManager) :
    AbstractContentDao<ModuleSimTaskRow>(dbManager, ContentDatabase.MAIN.filename, "module_sim_task") {
    /**
     * The simulation_task_id column feeds simTaskId. A missing column or a null value throws
     * NullPointerException.
     */
    override fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row): ModuleSimTaskRow {
        return ModuleSimTaskRow(
            moduleId = row.valuesByColumn["module_id"]!!.getInteger()!!.toInt(),
            simTaskId = row.valuesByColumn["simulation_task_id"]!!.getInteger()!!.toInt(),
            menuOrder = row.valuesByColumn["menu_order"]!!.getInteger()!!.toInt()
        )
    }
}
