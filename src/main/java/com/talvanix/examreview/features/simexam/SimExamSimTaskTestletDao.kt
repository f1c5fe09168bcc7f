/*
 * Reads the simexam_testlet table of the main content database, linking each testlet to its sim
 * exam and its menu position.
 */
package com.talvanix.examreview.features.simexam

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.data.dao.QuerySortField
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.simexam.model.SimExamSimTaskTestletRow

class SimExamSimTaskTestletDao(dbManager: LegacyDatabaseManager) :
    AbstractContentDao<SimExamSimTaskTestletRow>(
        dbManager = dbManager,
        databaseFilename = ContentDatabase.MAIN.filename,
        tableName = "simexam_testlet",
    ) {

    override fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row): SimExamSimTaskTestletRow {
        // Each !! throws when id, simexam_id or menu_order is absent or null, so every row must
        // carry all three.
        return SimExamSimTaskTestletRow(
            id = row.valuesByColumn["id"]!!.getInteger()!!.toInt(),
            simExamId = row.valuesByColumn["simexam_id"]!!.getInteger()!!.toInt(),
            menuOrder = row.valuesByColumn["menu_order"]!!.getInteger()!!.toInt(),
        )
    }

    fun getAllSortedByMenuOrder(): List<SimExamSimTaskTestletRow> {
        // Delegates to the base class getAll with one sort key, the menu_order column, passing the
        // false flag unchanged to QuerySortField.
        return getAll(listOf(QuerySortField("menu_order", false)))
    }
}
