/*
 * Serializable JSON body carrying the disk space value that DeviceController reports.
 */
package com.talvanix.common.features.device.controller

import kotlinx.serialization.Serializable

@Serializable
data class DeviceResponse(
    val diskSpaceAvailable: Long
)
