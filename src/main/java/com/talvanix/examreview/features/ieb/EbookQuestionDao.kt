/*
 * Maps rows of the "ebook_question" table in the ebooks content database to EbookQuestionRow
 * objects. Each holds a question's name and its correct option index.
 */
package com.talvanix.examreview.features.ieb

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.ieb.model.EbookQuestionRow

class EbookQuestionDao (
    dbManager: LegacyDatabaseManager
) : AbstractContentDao<EbookQuestionRow>(dbManager, ContentDatabase.EBOOKS.filename, "ebook_question") {

    /**
     * Every column is required. correct_option_index is narrowed from the stored integer with
     * toInt, and any missing or null value throws at its !! check.
     */
    override fun getFromRow (row: LegacyDatabaseManager.RecordSet.Row) = EbookQuestionRow (
        id = row.valuesByColumn["id"]!!.getInteger()!!.toInt(),
        ebookId = row.valuesByColumn["ebook_id"]!!.getInteger()!!.toInt(),
        questionName = row.valuesByColumn["question_name"]!!.getText()!!,
        correctOptionIndex = row.valuesByColumn["correct_option_index"]!!.getInteger()!!.toInt()
    )

}
