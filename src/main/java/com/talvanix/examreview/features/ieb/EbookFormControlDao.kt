/*
 * Maps rows of the "ebook_formcontrol" table in the ebooks content database to EbookFormControlRow
 * objects. Each row ties a named control to its ebook.
 */
package com.talvanix.examreview.features.ieb

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.ieb.model.EbookFormControlRow

class EbookFormControlDao (
    dbManager: LegacyDatabaseManager
) : AbstractContentDao<EbookFormControlRow>(dbManager, ContentDatabase.EBOOKS.filename, "ebook_formcontrol") {

    /**
     * Only start_correct is read with a fallback argument (false). id, ebook_id and control_name
     * must be present and non-null, or a !! check throws.
     */
    override fun getFromRow (row: LegacyDatabaseManager.RecordSet.Row) = EbookFormControlRow (
        id = row.valuesByColumn["id"]!!.getInteger()!!.toInt(),
        ebookId = row.valuesByColumn["ebook_id"]!!.getInteger()!!.toInt(),
        controlName = row.valuesByColumn["control_name"]!!.getText()!!,
        isStartCorrect = row.valuesByColumn["start_correct"]!!.getBoolean(false)!!
    )

}
