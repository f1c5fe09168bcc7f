/*
 * Reads questions from the question table of the MCQS content database. Enum columns go through
 * their lookup maps, and image paths in the body are rewritten so that each question points at its
 * own image route.
 */
package com.talvanix.examreview.features.question

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.question.entity.QuestionType
import com.talvanix.examreview.features.question.entity.SkillLevel
import com.talvanix.examreview.features.question.model.QuestionRow

class QuestionDao(
    dbManager: LegacyDatabaseManager,
) : AbstractContentDao<QuestionRow>(dbManager, ContentDatabase.MCQS.filename, "question") {

    /**
     * Required columns use !!, so a missing value or an unknown type code throws. Skill level,
     * page number, cso and los may be null, and an unrecognised skill level becomes null. Each
     * /image/ in the body becomes /question-image/<id>/, so for id 42, /image/a.png turns into
     * /question-image/42/a.png.
     */
    override fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row) = QuestionRow(
        id = row.valuesByColumn["id"]!!.getInteger()!!.toInt(),
        moduleId = row.valuesByColumn["module_id"]!!.getInteger()!!.toInt(),
        questionNumber = row.valuesByColumn["question_number"]!!.getInteger()!!.toInt(),
        ebookPageNumber = row.valuesByColumn["ebook_page_number"]!!.getInteger()?.toInt(),
        correctOptionIndex = row.valuesByColumn["correct_option_index"]!!.getInteger()!!.toInt(),
        type = QuestionType.instanceByDbValue[row.valuesByColumn["type"]!!.getText()!!]!!,
        body = row.valuesByColumn["body"]!!.getText()!!.replace(
            "/image/",
            "/question-image/${row.valuesByColumn["id"]!!.getInteger()!!.toInt()}/"
        ),
        hint = row.valuesByColumn["hint"]!!.getText()!!,
        preassessmentOrder = row.valuesByColumn["preassessment_order"]!!.getInteger(0)!!.toInt(),
        cso = row.valuesByColumn["cso"]?.getText(),
        los = row.valuesByColumn["los"]?.getText(),
        skillLevel = SkillLevel.instanceByDbValue[row.valuesByColumn["skill_level"]!!.getText()!!],
        optionsHeader = row.valuesByColumn["options_header"]!!.getText("")!!,
    )
}
