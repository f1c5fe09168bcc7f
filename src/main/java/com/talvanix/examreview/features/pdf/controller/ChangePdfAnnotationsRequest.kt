/*
 * Serializable request body: a list of commands, each an XFDF string plus optional qt.
 */
package com.talvanix.examreview.features.pdf.controller

import kotlinx.serialization.Serializable

@Serializable
data class ChangePdfAnnotationsRequest(
    val commands: List<Command>
) {
    @Serializable
    data class Command(
        val xfdf: String,
        val qt: Int? = null,
    )
}
