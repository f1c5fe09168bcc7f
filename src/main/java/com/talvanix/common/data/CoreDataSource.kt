/*
 * Builds a data source whose locator selects a core database by the enum's numeric id.
 */
package com.talvanix.common.data

import com.talvanix.common.legacy.LegacyDatabaseManager

class CoreDataSource(dbManager: LegacyDatabaseManager, val databaseId: CoreDatabase) : DataSource(dbManager, LegacyDatabaseManager.DatabaseLocator(LegacyDatabaseManager.DatabaseLocator.DatabaseLocatorType.Id, databaseId.id))
