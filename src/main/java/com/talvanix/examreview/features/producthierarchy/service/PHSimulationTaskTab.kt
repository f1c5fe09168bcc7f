/*
 * Models a simulation task's tabs as a closed set: Info tabs carry HTML content, while Exhibit
 * tabs hold only an id and name.
 */
package com.talvanix.examreview.features.producthierarchy.service

sealed class PHSimulationTaskTab(
    open val id: Int,
    open val name: String
) {
    data class Info(
        override val id: Int,
        override val name: String,
        val html: String
    ): PHSimulationTaskTab(id, name)

    data class Exhibit(
        override val id: Int,
        override val name: String
    ): PHSimulationTaskTab(id, name)
}
