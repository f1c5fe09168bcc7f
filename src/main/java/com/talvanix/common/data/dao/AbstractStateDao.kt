/*
 * Base for DAOs whose table lives in the state database. Building a subclass registers that
 * table's script with the database manager, and insert turns the subclass's row mapping into a
 * parameterised INSERT.
 */
package com.talvanix.common.data.dao

import com.talvanix.common.data.CoreDataSource
import com.talvanix.common.data.CoreDatabase
import com.talvanix.common.legacy.LegacyDatabaseManager

/**
 * A DAO over a table of the state database. The table's script is registered with the database
 * manager when the DAO is built; generated columns (such as an INTEGER PRIMARY KEY) are left to
 * SQLite on insert.
 */
abstract class AbstractStateDao<T>(
    dbManager: LegacyDatabaseManager,
    tableName: String,
    protected val primaryKeyColumnNames: List<String>,
    private val generatedColumnNames: List<String> = emptyList(),
) : AbstractDao<T>(CoreDataSource(dbManager, CoreDatabase.State), tableName) {

    /**
     * The base init block runs before subclass property initialisers, so an override of
     * getDatabaseInitializationScript sees those fields still unset.
     */
    init {
        dbManager.addStateDatabaseInitializationScript(getDatabaseInitializationScript())
    }

    abstract fun getDatabaseInitializationScript(): String

    abstract fun toRow(value: T): LegacyDatabaseManager.RecordSet.Row

    /**
     * Values for columns that old tables still have but the row no longer maps.
     */
    open fun getDeprecatedFieldDefaultValues(): Map<String, LegacyDatabaseManager.Field> = emptyMap()

    /**
     * Inserts the row; true when one row was written.
     */
    fun insert(value: T): Boolean {
        // On a shared key the row's value wins over the deprecated default, because the right-hand
        // map of + overrides. For example, defaults {a:1} plus row {a:2, id:5}, with id generated,
        // give {a:2}.
        val fields = getDeprecatedFieldDefaultValues() +
            toRow(value).valuesByColumn.filterKeys { it !in generatedColumnNames }
        val sql = "INSERT INTO $tableName (${fields.keys.joinToString()}) " +
            "VALUES (${fields.keys.joinToString { "?" }})"
        return update(sql, fields.values.toList()) == 1
    }
}
