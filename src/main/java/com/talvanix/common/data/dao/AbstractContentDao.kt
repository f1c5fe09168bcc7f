package com.talvanix.common.data.dao

import com.talvanix.common.data.ContentDataSource
import com.talvanix.common.legacy.LegacyDatabaseManager

/**
 * A DAO over a table of one of the active content's database files.
 */
abstract class AbstractContentDao<T>(
    dbManager: LegacyDatabaseManager,
    databaseFilename: String,
    tableName: String,
) : AbstractDao<T>(ContentDataSource(dbManager, databaseFilename), tableName)
