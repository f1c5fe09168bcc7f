/*
 * Holds an optional WHERE clause, its bound fields and sort order; whereAndOrder renders them as a
 * SQL suffix, empty when both clause and sort are empty.
 */
package com.talvanix.common.data.dao

import com.talvanix.common.legacy.LegacyDatabaseManager

data class QueryBuilderParams(
    private val where: String = "",
    val params: List<LegacyDatabaseManager.Field> = emptyList(),
    private val sortFields: List<QuerySortField> = emptyList(),
) {
    val whereAndOrder by lazy {
        (if (where.isEmpty()) "" else " WHERE $where") +
            if (sortFields.isEmpty()) "" else " ORDER BY ${sortFields.joinToString { it.sql }}"
    }
}
