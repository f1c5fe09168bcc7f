/*
 * Holds one app setting as a key and its string value.
 */
package com.talvanix.common.app.settings

data class AppSettingRow(val key: String, val value: String)
