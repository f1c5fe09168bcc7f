/*
 * Base for table DAOs: subclasses map one result row to T, and every read builds SQL over
 * tableName, runs it through the source's manager at its locator, and maps each row.
 */
package com.talvanix.common.data.dao

import com.talvanix.common.data.DataSource
import com.talvanix.common.legacy.LegacyDatabaseManager

abstract class AbstractDao<T>(private val dataSource: DataSource, protected val tableName: String) {
    protected abstract fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row): T

    private fun query(
        sql: String,
        fields: List<LegacyDatabaseManager.Field> = emptyList(),
    ): List<T> {
        val set = dataSource.dbManager.executeQuery(dataSource.locator, sql, fields)
        // A null record set or null rows yields an empty list rather than failing.
        return set?.rows?.map { getFromRow(it) } ?: return emptyList()
    }

    protected fun update(
        sql: String,
        fields: List<LegacyDatabaseManager.Field> = emptyList(),
    ) = dataSource.dbManager.executeUpdate(dataSource.locator, sql, fields)

    protected fun query(query: QueryBuilderParams) = query("SELECT * FROM $tableName ${query.whereAndOrder}", query.params)

    fun getAll() = query("SELECT * FROM $tableName")

    protected fun getAll(sortedBy: List<QuerySortField>) = query(QueryBuilderParams(sortFields = sortedBy))
}
