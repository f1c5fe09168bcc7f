/*
 * Plain record for one row of a simulation task's exhibit tabs.
 */
package com.talvanix.examreview.features.simulation.model

data class SimulationTaskExhibitRow(
    val id: Int,
    val simulationTaskId: Int,
    val tabIndex: Int,
    val name: String,
)
