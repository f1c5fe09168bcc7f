/*
 * Maps rows of the "ebook_pagelecture" table in the ebooks content database to EbookPageLectureRow
 * objects, one per ebook page.
 */
package com.talvanix.examreview.features.ieb

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.ieb.model.EbookPageLectureRow

class EbookPageLectureDao (
    dbManager: LegacyDatabaseManager
) : AbstractContentDao<EbookPageLectureRow>(dbManager, ContentDatabase.EBOOKS.filename, "ebook_pagelecture") {

    /**
     * All four columns are required, and duration stays the value getReal returns. A missing
     * column or null value makes a !! check throw, aborting the row.
     */
    override fun getFromRow (row: LegacyDatabaseManager.RecordSet.Row) = EbookPageLectureRow (
        id = row.valuesByColumn["id"]!!.getInteger()!!.toInt(),
        ebookId = row.valuesByColumn["ebook_id"]!!.getInteger()!!.toInt(),
        pageIdx = row.valuesByColumn["page_idx"]!!.getInteger()!!.toInt(),
        duration = row.valuesByColumn["duration"]!!.getReal()!!
    )

}
