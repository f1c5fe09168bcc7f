/*
 * Pairs the database manager with the locator that DAO queries and updates target.
 */
package com.talvanix.common.data

import com.talvanix.common.legacy.LegacyDatabaseManager

open class DataSource(val dbManager: LegacyDatabaseManager, val locator: LegacyDatabaseManager.DatabaseLocator)
