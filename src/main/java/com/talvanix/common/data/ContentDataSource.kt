/*
 * Points a data source at an active content file by name, passing zero as the locator id.
 */
package com.talvanix.common.data

import com.talvanix.common.legacy.LegacyDatabaseManager

class ContentDataSource(dbManager: LegacyDatabaseManager, filename: String) : DataSource(dbManager, LegacyDatabaseManager.DatabaseLocator(LegacyDatabaseManager.DatabaseLocator.DatabaseLocatorType.ActiveContentFilename, 0, filename))
