/*
 * Immutable description of the device: platform, screen size, CPU, memory and machine id.
 */
package com.talvanix.common.app

data class DeviceSettings(
    val platform: Platform,
    val screenWidth: Short,
    val screenHeight: Short,
    val cpu: String,
    val memory: Int,
    val machineId: Int
)
