/*
 * Plain record for one row of a simulation task's informational tabs.
 */
package com.talvanix.examreview.features.simulation.model

data class SimulationTaskInfoTabRow(
    val id: Int,
    val simulationTaskId: Int,
    val tabIndex: Int,
    val name: String,
    val body: String,
)
