/*
 * Fixed set of feature toggles, each with a lookup key, a display title and a default value.
 */
package com.talvanix.common.features.toggls.model

enum class Toggl(
    val key: String,
    val title: String,
    val defaultValue: Boolean
) {
    QA_MODE(key = "QAMode", title = "QA Mode", defaultValue = false),
    FRONTEND_UPDATES(key = "frontend-updates", title = "Frontend updates", defaultValue = true),
    USE_CACHE_HEADERS(key = "network-cache", title = "(BETA) Cache responses", defaultValue = false);

    companion object {
        /**
         * Scans every entry for a matching key, so an unknown key yields null rather than an
         * exception.
         */
        fun withKey(key: String) = Toggl.values().firstOrNull { it.key == key }
    }
}
