/*
 * Holds one module-to-video link read by ModuleVideoDao, with its description and menu position.
 */
package com.talvanix.examreview.features.module.model

data class ModuleVideoRow(
    val moduleId: Int,
    val videoId: Int,
    val description: String,
    val menuOrder: Int
)
