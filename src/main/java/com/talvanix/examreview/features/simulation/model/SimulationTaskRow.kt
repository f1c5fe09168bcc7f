/*
 * Plain record linking a simulation task id to its number.
 */
package com.talvanix.examreview.features.simulation.model

data class SimulationTaskRow(
    val id: Int,
    val taskNumber: Int,
)
