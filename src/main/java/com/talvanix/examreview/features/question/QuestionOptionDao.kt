/*
 * Converts rows of the question_option table in the MCQS content database into QuestionOptionRow
 * values. The base class receives the database manager, the database filename and the table name,
 * and getFromRow is the per-row conversion this DAO provides to it.
 */
package com.talvanix.examreview.features.question

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.common.legacy.LegacyDatabaseManager.RecordSet.Row
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.question.model.QuestionOptionRow

class QuestionOptionDao(dbManager: LegacyDatabaseManager) :
    AbstractContentDao<QuestionOptionRow>(
        dbManager,
        ContentDatabase.MCQS.filename,
        "question_option")
{
    override fun getFromRow(row: Row): QuestionOptionRow {
        // The question id is read first so the explanation rewrite below can use it. Each column
        // read uses !!, so a missing column or a null value throws instead of falling back to a
        // default.
        val questionId = row.valuesByColumn["question_id"]!!.getInteger()!!.toInt()
        // Only the explanation may be null, and then it becomes an empty string. Each "/image/" in
        // it becomes "/question-image/<questionId>/", so for question 42 "/image/a.png" becomes
        // "/question-image/42/a.png".
        return QuestionOptionRow(
            id = row.valuesByColumn["id"]!!.getInteger()!!.toInt(),
            questionId = questionId,
            optionIndex = row.valuesByColumn["option_index"]!!.getInteger()!!.toInt(),
            text = row.valuesByColumn["text"]!!.getText()!!,
            explanation = row.valuesByColumn["explanation"]!!.getText()
                ?.replace("/image/", "/question-image/$questionId/")
                ?: ""
        )
    }
}
