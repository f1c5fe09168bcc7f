/*
 * Builds one ORDER BY term from a column name and a sort direction.
 */
package com.talvanix.common.data.dao

/**
 * One ORDER BY term: "column", or "column DESC" when descending.
 */
data class QuerySortField(val column: String, val descending: Boolean = false) {
    val sql: String
        get() = if (descending) "$column DESC" else column
}
