package com.talvanix.examreview.features.simexam.model

/**
 * Holds one simexam_testlet row, tying a testlet to its exam.
 */
data class SimExamSimTaskTestletRow(
    val id: Int,
    val simExamId: Int,
    val menuOrder: Int,
)
