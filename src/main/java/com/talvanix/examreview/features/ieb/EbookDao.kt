/*
 * Maps rows of the "ebook" table in the ebooks content database to EbookRow objects.
 */
package com.talvanix.examreview.features.ieb

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.ieb.model.EbookRow

class EbookDao (
    dbManager: LegacyDatabaseManager
) : AbstractContentDao<EbookRow>(dbManager, ContentDatabase.EBOOKS.filename, "ebook") {

    /**
     * Unlike id, ebook_number is read through the getInteger overload given 0L. The !! still
     * throws if that call returns null.
     */
    override fun getFromRow (row: LegacyDatabaseManager.RecordSet.Row) = EbookRow (
        id = row.valuesByColumn["id"]!!.getInteger()!!.toInt(),
        ebookNumber = row.valuesByColumn["ebook_number"]!!.getInteger(0L)!!.toInt()
    )

}
