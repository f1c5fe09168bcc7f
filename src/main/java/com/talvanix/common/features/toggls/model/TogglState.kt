/*
 * Serializable record of whether the toggle named by togglKey is enabled.
 */
package com.talvanix.common.features.toggls.model

import kotlinx.serialization.Serializable

@Serializable
data class TogglState(
    val togglKey: String,
    val enabled: Boolean
)
