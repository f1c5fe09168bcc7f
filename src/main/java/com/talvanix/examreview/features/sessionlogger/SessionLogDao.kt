/*
 * Stores session log entries in the state database's session_log table, mapping each SessionLogRow
 * to and from a row keyed by the column names in Cols. Construction registers the table's CREATE
 * script with the database manager. getFromRow reads stored rows and toRow writes them, turning
 * the hit type into its numeric value and back. Callers can list every entry ordered by id and
 * later delete all entries up to a chosen id.
 */
package com.talvanix.examreview.features.sessionlogger

import com.talvanix.common.data.dao.AbstractStateDao
import com.talvanix.common.data.dao.QueryBuilderParams
import com.talvanix.common.data.dao.QuerySortField
import com.talvanix.common.data.entity.DbEnum
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.features.sessionlogger.entity.HitType
import com.talvanix.examreview.features.sessionlogger.model.SessionLogRow

class SessionLogDao(dbManager: LegacyDatabaseManager) : AbstractStateDao<SessionLogRow>(
        dbManager,
        "session_log",
        listOf(Cols.Id.dbValue),
        listOf(Cols.Id.dbValue)
    ) {
        init {
            // Registered on every construction; the script uses CREATE TABLE IF NOT EXISTS, so
            // running it again keeps existing rows.
            dbManager.addStateDatabaseInitializationScript(getDatabaseInitializationScript())
        }

        /**
         * Each dbValue is the SQL column name used in the script, in row maps and in sort fields.
         */
        enum class Cols(override val dbValue: String) : DbEnum {
            Id("id"),
            SessionUid("session_uid"),
            WindowId("window_id"),
            Type("type"),
            Time("time"),
            Data("data")
        }

        /**
         * Every column except id is NOT NULL, which the !! reads in getFromRow depend on.
         */
        override fun getDatabaseInitializationScript(): String {
            return """
            CREATE TABLE IF NOT EXISTS $tableName (
                        ${Cols.Id.dbValue} INTEGER PRIMARY KEY,
                ${Cols.SessionUid.dbValue} TEXT    NOT NULL,
                  ${Cols.WindowId.dbValue} INTEGER NOT NULL,
                      ${Cols.Type.dbValue} INTEGER NOT NULL,
                      ${Cols.Time.dbValue} INTEGER NOT NULL,
                      ${Cols.Data.dbValue} TEXT    NOT NULL
            );
        """.trimMargin()
        }

        /**
         * A missing or null column makes !! throw, and a type number HitType doesn't recognize is
         * read as PageView instead of failing.
         */
        override fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row): SessionLogRow {
            return SessionLogRow(
                row.valuesByColumn[Cols.Id.dbValue]!!.getInteger()!!,
                row.valuesByColumn[Cols.SessionUid.dbValue]!!.getText()!!,
                row.valuesByColumn[Cols.WindowId.dbValue]!!.getInteger()!!.toInt(),
                HitType.fromDbValue(row.valuesByColumn[Cols.Type.dbValue]!!.getInteger()!!) ?: HitType.PageView,
                row.valuesByColumn[Cols.Time.dbValue]!!.getInteger()!!,
                row.valuesByColumn[Cols.Data.dbValue]!!.getText()!!
            )
        }

        /**
         * The hit type is written as its dbValue widened to Long, the same number getFromRow hands
         * to HitType.fromDbValue.
         */
        override fun toRow(value: SessionLogRow): LegacyDatabaseManager.RecordSet.Row {
            return LegacyDatabaseManager.RecordSet.Row(mapOf(
                Cols.Id.dbValue to LegacyDatabaseManager.Field(value.id),
                Cols.SessionUid.dbValue to LegacyDatabaseManager.Field(value.sessionUid),
                Cols.WindowId.dbValue to LegacyDatabaseManager.Field(value.windowId),
                Cols.Type.dbValue to LegacyDatabaseManager.Field(value.type.dbValue.toLong()),
                Cols.Time.dbValue to LegacyDatabaseManager.Field(value.time),
                Cols.Data.dbValue to LegacyDatabaseManager.Field(value.data)
            ))
        }

        /**
         * The default of false sorts by ascending id.
         */
        fun getAllSortedById(descending: Boolean = false): List<SessionLogRow> {
            return query(QueryBuilderParams(sortFields = listOf(
                QuerySortField(Cols.Id.dbValue, descending)
            )))
        }

        /**
         * For example, id 5 deletes every row with id 5 or lower and keeps 6 onward; the result is
         * true when update returns non-null.
         */
        fun dropSessionLogsUpToId(id: Long): Boolean {
            return update("DELETE FROM ${tableName} WHERE id <= ${id}") != null
        }
    }
