/*
 * Holds one sim exam as ids and resolves them lazily through the shared ProductHierarchy ph,
 * caching each lookup after first access.
 */
package com.talvanix.examreview.features.producthierarchy.service

import com.talvanix.examreview.features.producthierarchy.ProductHierarchy
import com.talvanix.examreview.features.simexam.entity.SimExamKind

data class PHSimExam(
    val ph: ProductHierarchy,
    val id: Int,
    val sectionId: Int,
    val kind: SimExamKind,
    val examIndex: Byte,
    val simTaskTestlets: List<Testlet.SimTask>
) {
    /**
     * Joins each testlet's task ids in testlet order, keeping duplicates, then resolves each
     * through ph; testlets [1,2] and [3] give three tasks.
     */
    val allSimTasks by lazy {
        simTaskTestlets.flatMap { it.simTaskIds }.map(ph::getSimulationTaskById)
    }

    val section by lazy { ph.getSectionById(sectionId) }

    /**
     * The hash uses only id, so exams sharing an id hash alike even when other fields differ.
     */
    override fun hashCode(): Int {
        return id
    }

    sealed class Testlet(
        open val ph: ProductHierarchy,
        open val simExamId: Int,
        open val testletIndex: Int
    ) {
        data class SimTask(
            override val ph: ProductHierarchy,
            override val simExamId: Int,
            override val testletIndex: Int,
            val simTaskIds: List<Int>,
            val moduleIdBySimTaskId: Map<Int, Int>
        ): Testlet(ph, simExamId, testletIndex) {
            val simTasks by lazy { simTaskIds.map(ph::getSimulationTaskById) }

            /**
             * Keys stay sim task ids; only the values become modules from ph.
             */
            val moduleBySimTaskId by lazy {
                moduleIdBySimTaskId.mapValues { ph.getModuleById(it.value) }
            }
        }
    }
}
