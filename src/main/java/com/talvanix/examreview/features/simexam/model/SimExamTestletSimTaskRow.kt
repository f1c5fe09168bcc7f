package com.talvanix.examreview.features.simexam.model

/**
 * Holds one testlet_sim_task row linking a testlet, task and module.
 */
data class SimExamTestletSimTaskRow(
    val simExamTestletId: Int,
    val simTaskId: Int,
    val moduleId: Int,
)
