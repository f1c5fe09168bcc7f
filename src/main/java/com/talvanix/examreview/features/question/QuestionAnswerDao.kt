/*
 * Stores per-session answers in the question_answer_v2 table, one row per session and question
 * number. The Cols enum supplies every column name used by the creation script, the row reader and
 * the row writer, so those three stay in step. getFromRow and toRow convert between
 * QuestionAnswerRow and table rows, turning the grade into its byte code and the time spent into
 * an integer.
 */
package com.talvanix.examreview.features.question

import com.talvanix.common.data.dao.AbstractStateDao
import com.talvanix.common.data.entity.DbEnum
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.common.legacy.LegacyDatabaseManager.Field
import com.talvanix.common.legacy.LegacyDatabaseManager.RecordSet
import com.talvanix.common.legacy.LegacyDatabaseManager.RecordSet.Row
import com.talvanix.examreview.features.question.entity.QuestionGrade
import com.talvanix.examreview.features.question.model.QuestionAnswerRow

class QuestionAnswerDao(
    dbManager: LegacyDatabaseManager,
) : AbstractStateDao<QuestionAnswerRow>(
    dbManager,
    "question_answer_v2",
    listOf(Cols.SessionId.dbValue, Cols.QuestionNumber.dbValue)
) {

    /**
     * Answer, grade and time_spent have defaults, so an insert that gives only session, question
     * number and creation time yields an unanswered row with zero time.
     */
    override fun getDatabaseInitializationScript(): String = """
            CREATE TABLE IF NOT EXISTS $tableName (
                     ${Cols.SessionId.dbValue} INTEGER NOT NULL,
                ${Cols.QuestionNumber.dbValue} INTEGER NOT NULL,
                       ${Cols.Created.dbValue} INTEGER NOT NULL,
                        ${Cols.Answer.dbValue} INTEGER NOT NULL DEFAULT $ANSWER_VALUE_WHEN_UNANSWERED,
                         ${Cols.Grade.dbValue} INTEGER NOT NULL DEFAULT ${QuestionGrade.Unanswered.byteDbValue},
                     ${Cols.TimeSpent.dbValue} INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY(${Cols.SessionId.dbValue}, ${Cols.QuestionNumber.dbValue})
            );
        """.trimMargin()

    /**
     * A stored grade byte with no matching QuestionGrade falls back to Unanswered instead of
     * failing; toUShort keeps only the low 16 bits of time spent, so a stored 70000 reads as 4464.
     */
    override fun getFromRow(row: RecordSet.Row) = QuestionAnswerRow(
        sessionUid = row.valuesByColumn[Cols.SessionId.dbValue]!!.getInteger()!!,
        questionNumber = row.valuesByColumn[Cols.QuestionNumber.dbValue]!!.getInteger()!!.toInt(),
        created = row.valuesByColumn[Cols.Created.dbValue]!!.getInstant()!!,
        answer = row.valuesByColumn[Cols.Answer.dbValue]!!.getInteger()!!.toInt(),
        grade = QuestionGrade.instanceByByteDbValue[
            row.valuesByColumn[Cols.Grade.dbValue]!!.getInteger()!!.toByte()
        ] ?: QuestionGrade.Unanswered,
        timeSpentSecs = row.valuesByColumn[Cols.TimeSpent.dbValue]!!.getInteger()!!.toUShort(),
    )

    /**
     * Grade is written as its byte code widened to Int, the inverse of the lookup in getFromRow.
     */
    override fun toRow(value: QuestionAnswerRow) = Row(
        mapOf(
            Cols.SessionId.dbValue to Field(value.sessionUid),
            Cols.QuestionNumber.dbValue to Field(value.questionNumber),
            Cols.Created.dbValue to Field(value.created),
            Cols.Answer.dbValue to Field(value.answer),
            Cols.Grade.dbValue to Field(value.grade.byteDbValue.toInt()),
            Cols.TimeSpent.dbValue to Field(value.timeSpentSecs.toInt()),
        )
    )

    enum class Cols(
        override val dbValue: String,
    ) : DbEnum {
        SessionId("session_id"),
        QuestionNumber("question_number"),
        Created("created"),
        Answer("answer"),
        Grade("grade"),
        TimeSpent("time_spent"),
    }

    companion object {
        /**
         * Used only as the DDL default for the answer column.
         */
        private const val ANSWER_VALUE_WHEN_UNANSWERED = 0
    }
}
