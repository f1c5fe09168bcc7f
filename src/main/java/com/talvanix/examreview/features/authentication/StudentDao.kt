/*
 * Maps StudentRow records to and from the student table through the legacy database manager, keyed
 * by the id column. The Cols enum names the columns used by the schema script, by the row parser
 * and by the row builder, so a column change must be made in all three.
 */
package com.talvanix.examreview.features.authentication

import com.talvanix.common.data.dao.AbstractStateDao
import com.talvanix.common.data.entity.DbEnum
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.features.authentication.model.StudentRow

class StudentDao(dbManager: LegacyDatabaseManager): AbstractStateDao<StudentRow>(
    dbManager,
    "student",
    listOf(Cols.Id.dbValue),
) {
    enum class Cols(override val dbValue: String): DbEnum {
        Id("id"),
        RawActivationCode("raw_activation_code"),
        /**
         * Both date columns are stored as INTEGER and read back with getInstant.
         */
        LastSyncActivationDate("last_sync_activation_date"),
        HardWarningDate("hard_warning_date"),
    }

    override fun getDatabaseInitializationScript(): String {
        return """
            CREATE TABLE IF NOT EXISTS $tableName (
                ${Cols.Id.dbValue}                      INTEGER PRIMARY KEY,
                ${Cols.RawActivationCode.dbValue}       TEXT    NOT NULL,
                ${Cols.LastSyncActivationDate.dbValue}  INTEGER NOT NULL,
                ${Cols.HardWarningDate.dbValue}         INTEGER
            );
        """.trimMargin()
    }

    /**
     * Required columns are forced with !!, so a missing key or a null value throws. The
     * hard_warning_date key must still be present, but its value may be null, matching its
     * nullable column.
     */
    override fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row): StudentRow {
        return StudentRow(
            id = row.valuesByColumn[Cols.Id.dbValue]!!.getInteger()!!.toInt(),
            encodedActivationCode = row.valuesByColumn[Cols.RawActivationCode.dbValue]!!.getText()!!,
            lastSyncActivationDate = row.valuesByColumn[Cols.LastSyncActivationDate.dbValue]!!.getInstant()!!,
            hardWarningDate = row.valuesByColumn[Cols.HardWarningDate.dbValue]!!.getInstant(),
        )
    }

    /**
     * Writes every column, including a null hardWarningDate, so the keys match what getFromRow
     * reads.
     */
    override fun toRow(value: StudentRow): LegacyDatabaseManager.RecordSet.Row {
        return LegacyDatabaseManager.RecordSet.Row(
            mapOf(
                Cols.Id.dbValue to LegacyDatabaseManager.Field(value.id),
                Cols.RawActivationCode.dbValue to LegacyDatabaseManager.Field(value.encodedActivationCode),
                Cols.LastSyncActivationDate.dbValue to LegacyDatabaseManager.Field(value.lastSyncActivationDate),
                Cols.HardWarningDate.dbValue to LegacyDatabaseManager.Field(value.hardWarningDate),
            )
        )
    }
}
