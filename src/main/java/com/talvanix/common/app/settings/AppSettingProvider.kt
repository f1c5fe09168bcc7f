/*
 * Looks up setting values by key in the rows that the base provider exposes as data, which an
 * AppSettingDao loads.
 */
package com.talvanix.common.app.settings

import com.talvanix.common.data.provider.AbstractProvider
import com.talvanix.common.legacy.LegacyDatabaseManager

class AppSettingProvider(dbManager: LegacyDatabaseManager) : AbstractProvider<AppSettingRow>(
    AppSettingDao(dbManager)
) {

    /**
     * Use when the setting must exist; otherwise it throws IllegalStateException naming the key.
     */
    fun getValueForKey(key: String): String {
        return findValueForKey(key) ?: error("App setting with key '$key' not found")
    }

    /**
     * Linear scan that takes the first matching row, so later duplicates of a key are ignored; an
     * absent key gives null.
     */
    fun findValueForKey(key: String): String? {
        return data.firstOrNull { it.key == key }?.value
    }
}
