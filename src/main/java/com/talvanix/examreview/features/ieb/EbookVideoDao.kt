/*
 * Turns rows of the ebook_video table in the EBOOKS content database into EbookVideoRow values,
 * passing the table and database file name to the shared base class.
 */
package com.talvanix.examreview.features.ieb

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.ieb.model.EbookVideoRow

class EbookVideoDao(
    dbManager: LegacyDatabaseManager,
) : AbstractContentDao<EbookVideoRow>(
    dbManager = dbManager,
    databaseFilename = ContentDatabase.EBOOKS.filename,
    tableName = "ebook_video"
) {
    /**
     * Every column must be present and non-null, or the !! operators throw a NullPointerException.
     */
    override fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row) = EbookVideoRow(
        id = row.valuesByColumn["id"]!!.getInteger()!!.toInt(),
        ebookId = row.valuesByColumn["ebook_id"]!!.getInteger()!!.toInt(),
        controlName = row.valuesByColumn["control_name"]!!.getText()!!,
        duration = row.valuesByColumn["duration"]!!.getReal()!!,
    )
}
