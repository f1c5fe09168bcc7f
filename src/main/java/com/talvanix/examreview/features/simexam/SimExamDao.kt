/*
 * Maps rows of the simexam table in the main content database into SimExamRow values for the
 * shared content DAO base class.
 */
package com.talvanix.examreview.features.simexam

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.simexam.model.SimExamRow

class SimExamDao(dbManager: LegacyDatabaseManager) :
    AbstractContentDao<SimExamRow>(
        dbManager = dbManager,
        databaseFilename = ContentDatabase.MAIN.filename,
        tableName = "simexam",
    ) {

    override fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row): SimExamRow {
        // The !! calls throw if id, section_id or menu_order is missing or null, a missing
        // is_final_review reads as false, and menu_order is truncated to a Byte, so 300 becomes
        // 44.
        return SimExamRow(
            id = row.valuesByColumn["id"]!!.getInteger()!!.toInt(),
            sectionId = row.valuesByColumn["section_id"]!!.getInteger()!!.toInt(),
            isFinalReview = row.valuesByColumn["is_final_review"]?.getBoolean(false) ?: false,
            afterUnitId = row.valuesByColumn["after_unit_id"]?.getInteger()?.toInt(),
            examIndex = row.valuesByColumn["menu_order"]!!.getInteger()!!.toByte(),
        )
    }
}
