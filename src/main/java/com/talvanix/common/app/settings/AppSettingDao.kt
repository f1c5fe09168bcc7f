/*
 * Turns rows from the Settings core database into key/value AppSettingRow objects, passing
 * "setting" to the base DAO.
 */
package com.talvanix.common.app.settings

import com.talvanix.common.data.CoreDataSource
import com.talvanix.common.data.CoreDatabase
import com.talvanix.common.data.dao.AbstractDao
import com.talvanix.common.legacy.LegacyDatabaseManager

class AppSettingDao(dbManager: LegacyDatabaseManager) : AbstractDao<AppSettingRow>(
    CoreDataSource(dbManager, CoreDatabase.Settings),
    "setting"
) {

    /**
     * Both fields are required: a missing "key" or "value" column, or a null getText result,
     * throws NullPointerException through !!.
     */
    override fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row) = AppSettingRow(
        key = row.valuesByColumn["key"]?.getText()!!,
        value = row.valuesByColumn["value"]?.getText()!!,
    )
}
