/*
 * Reads the testlet_sim_task table of the main content database, pairing a sim exam testlet with a
 * simulation task and its module.
 */
package com.talvanix.examreview.features.simexam

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.data.dao.QuerySortField
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.simexam.model.SimExamTestletSimTaskRow

class SimExamTestletSimTaskDao(dbManager: LegacyDatabaseManager) :
    AbstractContentDao<SimExamTestletSimTaskRow>(
        dbManager = dbManager,
        databaseFilename = ContentDatabase.MAIN.filename,
        tableName = "testlet_sim_task",
    ) {

    override fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row): SimExamTestletSimTaskRow {
        // menu_order is not copied into the row even though the query sorts on it, and each of the
        // three columns read throws via !! if absent or null.
        return SimExamTestletSimTaskRow(
            simExamTestletId = row.valuesByColumn["simexam_testlet_id"]!!.getInteger()!!.toInt(),
            simTaskId = row.valuesByColumn["simulation_task_id"]!!.getInteger()!!.toInt(),
            moduleId = row.valuesByColumn["module_id"]!!.getInteger()!!.toInt(),
        )
    }

    fun getAllSortedByMenuOrder(): List<SimExamTestletSimTaskRow> {
        // Sorts by menu_order through the base getAll with a single key.
        return getAll(listOf(QuerySortField("menu_order", false)))
    }
}
