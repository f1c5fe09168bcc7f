/*
 * Stores one row per multiple-choice item of a practice test in spa_progress_test_mcq, keyed by
 * the practice test id and the item's order. Writing turns the answer into an Int, with a
 * placeholder when there is none, and turns the grade into its byte value. Reading decodes the
 * grade first and lets it decide whether the stored answer is kept.
 */
package com.talvanix.examreview.features.practicetest

import com.talvanix.common.data.dao.AbstractStateDao
import com.talvanix.common.data.entity.DbEnum
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.common.legacy.LegacyDatabaseManager.Field
import com.talvanix.common.legacy.LegacyDatabaseManager.RecordSet
import com.talvanix.examreview.features.practicetest.model.PracticeTestMcqRow
import com.talvanix.examreview.features.question.entity.QuestionGrade

class PracticeTestMcqDao(dbManager: LegacyDatabaseManager) : AbstractStateDao<PracticeTestMcqRow>(
    dbManager = dbManager,
    tableName = "spa_progress_test_mcq",
    primaryKeyColumnNames = listOf(Cols.PracticeTestId.dbValue, Cols.ItemOrder.dbValue)) {

    enum class Cols(override val dbValue: String) : DbEnum {
        /**
         * This column is named id, the same name as PracticeTestDao's key column, though the
         * script declares no foreign key between the tables.
         */
        PracticeTestId("id"),
        ItemOrder("item_order"),
        McqNumber("mcq_number"),
        Answer("answer"),
        Grade("grade"),
        TimeSpent("time_spent")
    }

    override fun getDatabaseInitializationScript(): String =
        """
            CREATE TABLE IF NOT EXISTS $tableName (
                ${Cols.PracticeTestId.dbValue} INTEGER NOT NULL,
                     ${Cols.ItemOrder.dbValue} INTEGER NOT NULL,
                     ${Cols.McqNumber.dbValue} INTEGER NOT NULL,
                        ${Cols.Answer.dbValue} INTEGER NOT NULL,
                         ${Cols.Grade.dbValue} INTEGER NOT NULL,
                     ${Cols.TimeSpent.dbValue} INTEGER NOT NULL,
                PRIMARY KEY (${Cols.PracticeTestId.dbValue}, ${Cols.ItemOrder.dbValue})
            );
        """.trimMargin()

    // Written to the NOT NULL answer column when there is no answer; unanswered rows read back a null answer.
    companion object {
        private const val ANSWER_VALUE_WHEN_UNANSWERED = 0
    }

    override fun getDeprecatedFieldDefaultValues(): Map<String, Field> =
        mapOf("unit_alt_id" to Field(""))

    /**
     * A grade byte with no match in instanceByByteDbValue falls back to Unanswered, and an
     * Unanswered grade discards the stored answer. For example, an unmatched grade byte with
     * answer 3 reads back as a null answer. The answer is narrowed with toByte and timeSpent with
     * toUShort, so a stored time of 70000 reads back as 4464.
     */
    override fun getFromRow(row: RecordSet.Row): PracticeTestMcqRow =
        row.valuesByColumn.run {
            (QuestionGrade.instanceByByteDbValue[
                this[Cols.Grade.dbValue]!!.getInteger()!!.toByte()] ?: QuestionGrade.Unanswered).let { grade ->
                PracticeTestMcqRow(
                    practiceTestId = this[Cols.PracticeTestId.dbValue]!!.getInteger()!!.toInt(),
                    itemOrder = this[Cols.ItemOrder.dbValue]!!.getInteger()!!.toInt(),
                    mcqNumber = this[Cols.McqNumber.dbValue]!!.getInteger()!!.toInt(),
                    answer = if (grade == QuestionGrade.Unanswered) null
                        else this[Cols.Answer.dbValue]!!.getInteger()!!.toByte(),
                    grade = grade,
                    timeSpent = this[Cols.TimeSpent.dbValue]!!.getInteger()!!.toUShort()
                )
            }
        }

    /**
     * The grade goes out through byteDbValue.toInt and comes back through toByte, so negative byte
     * values survive the round trip. timeSpent becomes an Int in the range 0 to 65535.
     */
    override fun toRow(value: PracticeTestMcqRow) = value.run {
        RecordSet.Row(
            mapOf(
                Cols.PracticeTestId.dbValue to Field(practiceTestId),
                Cols.ItemOrder.dbValue to Field(itemOrder),
                Cols.McqNumber.dbValue to Field(mcqNumber),
                Cols.Answer.dbValue to Field(answer?.toInt() ?: ANSWER_VALUE_WHEN_UNANSWERED),
                Cols.Grade.dbValue to Field(grade.byteDbValue.toInt()),
                Cols.TimeSpent.dbValue to Field(timeSpent.toInt()),
            )
        )
    }
}
