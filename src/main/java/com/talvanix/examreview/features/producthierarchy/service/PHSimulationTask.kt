/*
 * Describes one simulation task and lazily finds its modules from ph's homework map and sim exams,
 * so each search runs once per instance.
 */
package com.talvanix.examreview.features.producthierarchy.service

import com.talvanix.examreview.features.producthierarchy.ProductHierarchy

data class PHSimulationTask(
    val ph: ProductHierarchy,
    val id: Int,
    val tabs: List<PHSimulationTaskTab>,
    val taskNumber: Int
) {
    /**
     * Null when ph's homework map has no entry for this id.
     */
    val homeworkModule by lazy {
        ph.moduleIdByHomeworkSimTaskId[id]?.let(ph::getModuleById)
    }

    // Module of the first sim exam testlet that contains this task
    val testletModule by lazy {
        // Scans every exam and testlet in list order, even after a match; null when no testlet
        // maps this id.
        ph.simExams
            .flatMap { exam ->
                exam.simTaskTestlets.flatMap {
                    it.moduleIdBySimTaskId
                        .filter { it.key == id }
                        .map { ph.getModuleById(it.value) }
                }
            }
            .firstOrNull()
    }

    override fun hashCode(): Int {
        return id
    }
}
