/*
 * Points a data source at a database file by path, passing zero as the locator id.
 */
package com.talvanix.common.data

import com.talvanix.common.legacy.LegacyDatabaseManager

class DatabaseFileDataSource(dbManager: LegacyDatabaseManager, val path: String) : DataSource(dbManager, LegacyDatabaseManager.DatabaseLocator(LegacyDatabaseManager.DatabaseLocator.DatabaseLocatorType.Path, 0, path))
