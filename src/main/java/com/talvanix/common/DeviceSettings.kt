/*
 * Read-only device record; screen width and height are Short, capped at 32767.
 */
package com.talvanix.common

data class DeviceSettings(
    val platform: Platform,
    val screenWidth: Short,
    val screenHeight: Short,
    val cpu: String,
    val memory: Int,
    val machineId: Int
)
