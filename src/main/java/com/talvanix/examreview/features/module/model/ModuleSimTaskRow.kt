/*
 * Holds one module-to-simulation-task link read by ModuleSimTaskDao, with its menu position.
 */
package com.talvanix.examreview.features.module.model

data class ModuleSimTaskRow(
    val moduleId: Int,
    val simTaskId: Int,
    val menuOrder: Int
)
