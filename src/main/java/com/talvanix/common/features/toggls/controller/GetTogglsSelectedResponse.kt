/*
 * Serializable response body whose only content is a plain list of toggl strings.
 */
package com.talvanix.common.features.toggls.controller

import kotlinx.serialization.Serializable

@Serializable
data class GetTogglsSelectedResponse(
    private val toggls: List<String>
)
