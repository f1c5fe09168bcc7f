/*
 * Serializable response body listing toggls, each carrying a name and a title.
 */
package com.talvanix.common.features.toggls.controller

import kotlinx.serialization.Serializable

@Serializable
data class GetTogglsAvailableResponse(
    private val toggls: List<Toggl>,
) {
    @Serializable
    data class Toggl(
        val name:String,
        val title:String
    )
}
