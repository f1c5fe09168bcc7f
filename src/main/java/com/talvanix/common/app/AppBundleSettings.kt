/*
 * Immutable value holding the resource and state paths plus version and build.
 */
package com.talvanix.common.app

import com.talvanix.common.utils.Version

data class AppBundleSettings(
    val embeddedResourcesPath: String,
    val statePath: String,
    val version: Version,
    val build: String
)
