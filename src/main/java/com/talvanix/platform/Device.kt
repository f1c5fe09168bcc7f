/*
 * Reports the device model and OS version, using empty strings when Build fields are null.
 */
package com.talvanix.platform

import android.os.Build

class Device {
    val model: String = Build.MODEL ?: ""
    val osName: String = "Android"
    val osVersion: String = Build.VERSION.RELEASE ?: ""
}
