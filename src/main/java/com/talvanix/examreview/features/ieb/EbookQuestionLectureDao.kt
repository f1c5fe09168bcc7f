/*
 * Maps rows of the "ebook_questionlecture" table in the ebooks content database to
 * EbookQuestionLectureRow objects, keyed by control name.
 */
package com.talvanix.examreview.features.ieb

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.ieb.model.EbookQuestionLectureRow

class EbookQuestionLectureDao (
    dbManager: LegacyDatabaseManager
) : AbstractContentDao<EbookQuestionLectureRow>(dbManager, ContentDatabase.EBOOKS.filename, "ebook_questionlecture") {

    /**
     * All four columns must be present and non-null, or the matching !! check throws. duration is
     * kept as returned by getReal, without conversion.
     */
    override fun getFromRow (row: LegacyDatabaseManager.RecordSet.Row) = EbookQuestionLectureRow (
        id = row.valuesByColumn["id"]!!.getInteger()!!.toInt(),
        ebookId = row.valuesByColumn["ebook_id"]!!.getInteger()!!.toInt(),
        controlName = row.valuesByColumn["control_name"]!!.getText()!!,
        duration = row.valuesByColumn["duration"]!!.getReal()!!
    )

}
