/*
 * Serializable response body whose errors list, null when absent, pairs each idx with a message.
 */
package com.talvanix.examreview.features.sessionlogger.api

import kotlinx.serialization.Serializable

@Serializable
data class TrackHitsResponse(
    val errors: List<Error>? = null
) {
    @Serializable
    data class Error(val idx: Int, val error: String)
}
