package com.talvanix.common.features.content

import com.talvanix.common.legacy.LegacyCore

/**
 * The content that the native core has installed and activated.
 */
class ContentManager(private val legacyCore: LegacyCore) {
    /**
     * Read from the native core on every access; "" while no content is active.
     */
    val activeContentVersionString: String
        get() = legacyCore.activeContentVersionString
}
