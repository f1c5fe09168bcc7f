/*
 * Stores IebUserActionRow values in the book_action table, with one row per pair of book id and
 * key. The Cols enum supplies every column name used by the creation script, the primary key list,
 * getFromRow and toRow, so these stay in step. getFromRow and toRow are inverses over the three
 * columns, mapping ebookNumber to book_id.
 */
package com.talvanix.examreview.features.ieb

import com.talvanix.common.data.dao.AbstractStateDao
import com.talvanix.common.data.entity.DbEnum
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.features.ieb.model.IebUserActionRow

class IebUserActionDao(
    dbManager: LegacyDatabaseManager
) : AbstractStateDao<IebUserActionRow>(
    dbManager = dbManager,
    tableName = "book_action",
    primaryKeyColumnNames = listOf(Cols.BookId.dbValue, Cols.Key.dbValue),
) {
    /**
     * The unique index on book_id and key repeats primaryKeyColumnNames, so the table holds at
     * most one row for each pair.
     */
    override fun getDatabaseInitializationScript() = """
            CREATE TABLE IF NOT EXISTS $tableName (
                      ${Cols.BookId.dbValue} INTEGER NOT NULL,
                         ${Cols.Key.dbValue} TEXT    NOT NULL,
                  ${Cols.Parameters.dbValue} TEXT    NOT NULL
            );
            CREATE UNIQUE INDEX IF NOT EXISTS
                idx_$tableName ON [$tableName] (${Cols.BookId.dbValue}, ${Cols.Key.dbValue});
        """.trimMargin()

    enum class Cols(override val dbValue: String) : DbEnum {
        BookId("book_id"),
        Key("key"),
        Parameters("parameters"),
    }

    /**
     * A missing or null column makes the !! operators throw.
     */
    override fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row) = IebUserActionRow(
        ebookNumber = row.valuesByColumn[Cols.BookId.dbValue]!!.getInteger()!!.toInt(),
        key = row.valuesByColumn[Cols.Key.dbValue]!!.getText()!!,
        parameters = row.valuesByColumn[Cols.Parameters.dbValue]!!.getText()!!,
    )

    override fun toRow(value: IebUserActionRow) = LegacyDatabaseManager.RecordSet.Row(
        valuesByColumn = mapOf(
            Cols.BookId.dbValue to LegacyDatabaseManager.Field(value.ebookNumber),
            Cols.Key.dbValue to LegacyDatabaseManager.Field(value.key),
            Cols.Parameters.dbValue to LegacyDatabaseManager.Field(value.parameters),
        )
    )
}
