/*
 * Maps practice test records to and from rows of the spa_progress_test table for the shared state
 * DAO base class. The creation SQL, the writer and the reader all take their column names from
 * Cols, so renaming one entry changes the schema and both directions of the mapping together.
 */
package com.talvanix.examreview.features.practicetest

import com.talvanix.common.data.dao.AbstractStateDao
import com.talvanix.common.data.entity.DbEnum
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.common.legacy.LegacyDatabaseManager.Field
import com.talvanix.common.legacy.LegacyDatabaseManager.RecordSet
import com.talvanix.examreview.features.practicetest.model.PracticeTestRow

class PracticeTestDao(dbManager: LegacyDatabaseManager) : AbstractStateDao<PracticeTestRow>(
    dbManager = dbManager,
    tableName = "spa_progress_test",
    primaryKeyColumnNames = listOf(Cols.Id.dbValue)) {

    /**
     * The schema makes id auto-incrementing, but toRow always writes value.id, so stored ids come
     * from the caller. Because session_uid is UNIQUE, at most one row can exist per session uid.
     */
    override fun getDatabaseInitializationScript(): String =
        """
            CREATE TABLE IF NOT EXISTS $tableName (
                             ${Cols.Id.dbValue} INTEGER PRIMARY KEY AUTOINCREMENT,
                     ${Cols.SessionUid.dbValue} INTEGER NOT NULL UNIQUE,
                ${Cols.OptionOrderSeed.dbValue} INTEGER NOT NULL,
                ${Cols.OriginSectionId.dbValue} INTEGER NOT NULL,
                        ${Cols.Created.dbValue} INTEGER NOT NULL,
                   ${Cols.SectionAltId.dbValue} TEXT    NOT NULL
            );
        """.trimMargin()

    /**
     * Gives the base class a default Field for unit_alt_id, a column this schema does not create.
     */
    override fun getDeprecatedFieldDefaultValues(): Map<String, Field> =
        mapOf("unit_alt_id" to Field(""))

    /**
     * Every column is read with !!, so a missing column or a null value throws
     * NullPointerException. Id, optionOrderSeed and originSectionId are narrowed with toInt, while
     * sessionUid keeps the width getInteger returns.
     */
    override fun getFromRow(row: RecordSet.Row): PracticeTestRow =
        row.valuesByColumn.run {
            PracticeTestRow(
                id = this[Cols.Id.dbValue]!!.getInteger()!!.toInt(),
                sessionUid = this[Cols.SessionUid.dbValue]!!.getInteger()!!,
                created = this[Cols.Created.dbValue]!!.getInstant()!!,
                optionOrderSeed = this[Cols.OptionOrderSeed.dbValue]!!.getInteger()!!.toInt(),
                originSectionId = this[Cols.OriginSectionId.dbValue]!!.getInteger()!!.toInt(),
                sectionAltId = this[Cols.SectionAltId.dbValue]!!.getText()!!
            )
        }

    override fun toRow(value: PracticeTestRow): RecordSet.Row = RecordSet.Row(
        mapOf(
            Cols.Id.dbValue to Field(value.id),
            Cols.SessionUid.dbValue to Field(value.sessionUid),
            Cols.OptionOrderSeed.dbValue to Field(value.optionOrderSeed),
            Cols.OriginSectionId.dbValue to Field(value.originSectionId),
            Cols.Created.dbValue to Field(value.created),
            Cols.SectionAltId.dbValue to Field(value.sectionAltId),
            )
    )

    /**
     * Each dbValue is the literal column name used in the SQL, in toRow and in getFromRow.
     */
    enum class Cols(override val dbValue: String) : DbEnum {
        Id("id"),
        SessionUid("session_uid"),
        OptionOrderSeed("option_order_seed"),
        OriginSectionId("origin_section_id"),
        Created("created"),
        SectionAltId("section_alt_id")
    }
}
