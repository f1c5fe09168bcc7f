/*
 * Wraps a simulation task number as an Int database value that compares and prints exactly like
 * the plain Int.
 */
package com.talvanix.examreview.features.simulation.entity

import com.talvanix.common.data.dao.DbValue

@JvmInline
value class SimulationTaskNumber(
    override val value: Int,
) : DbValue<Int>, Comparable<SimulationTaskNumber> {

    override fun compareTo(other: SimulationTaskNumber): Int =
        value.compareTo(other.value)

    override fun toString(): String = value.toString()

}
