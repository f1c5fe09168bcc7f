/*
 * Serializable payload holding a single environment string field.
 */
package com.talvanix.common.features.content.controller

import kotlinx.serialization.Serializable

@Serializable
data class ContentEnvironment(
    val environment: String,
)
