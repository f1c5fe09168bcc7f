/*
 * Turns each record of the module table in the main content database into an immutable ModuleRow.
 * The base DAO is given the database file name and the table name, and getFromRow supplies the
 * conversion for each row.
 */
package com.talvanix.examreview.features.module

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.module.model.ModuleRow

class ModuleDao(dbManager: LegacyDatabaseManager) :
    AbstractContentDao<ModuleRow>(dbManager, ContentDatabase.MAIN.filename, "module") {
    /**
     * Every column lookup uses !!, so a missing column throws NullPointerException. Only
     * lecture_ebook_id may hold a null value, which becomes a null lectureEbookId; every other
     * value must be non-null.
     */
    override fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row): ModuleRow {
        return ModuleRow(
            id = row.valuesByColumn["id"]!!.getInteger()!!.toInt(),
            unitId = row.valuesByColumn["unit_id"]!!.getInteger()!!.toInt(),
            altId = row.valuesByColumn["alt_id"]!!.getText()!!,
            title = row.valuesByColumn["title"]!!.getText()!!,
            displayName = row.valuesByColumn["display_name"]!!.getText()!!,
            lectureEbookId = row.valuesByColumn["lecture_ebook_id"]!!.getInteger()?.toInt(),
            menuOrder = row.valuesByColumn["menu_order"]!!.getInteger()!!.toInt()
        )
    }
}
