/*
 * Describes one module of a ProductHierarchy and resolves its related unit, section, kind,
 * simulation tasks and essays by looking them up in that hierarchy. Each derived property is lazy,
 * so the lookup runs on first read and its result is cached, which means the hierarchy should be
 * fully populated before those properties are read.
 */
package com.talvanix.examreview.features.producthierarchy.service

import com.talvanix.examreview.features.essay.entity.EssayType
import com.talvanix.examreview.features.producthierarchy.ProductHierarchy

data class PHModule(
    val ph: ProductHierarchy,
    val id: Int,
    val unitId: Int,
    val altId: String,
    val title: String,
    val displayName: String,
    val lectureEbook: PHEbook?,
    val videos: List<ModuleVideo>
) {
    /**
     * Section, kind, variant name and expirability all come from this unit.
     */
    val unit: PHUnit by lazy { ph.getUnitById(unitId) }
    val section: PHSection by lazy { unit.section }
    val kind: PHKind by lazy { unit.kind }
    val variantName: String by lazy { unit.section.variantName }

    val homeworkSimulationTasks: List<PHSimulationTask> by lazy {
        // Keeps the task ids whose mapped module id equals this module's id.
        val simTaskIdsHomework = ph.moduleIdByHomeworkSimTaskId
            .filterValues { it == this.id }
            .keys
        simTaskIdsHomework.map { ph.getSimulationTaskById(it) }
    }

    val testletSimulationTasks: List<PHSimulationTask> by lazy {
        ph.simExams
            .flatMap { simExam ->
                simExam.simTaskTestlets
                    .flatMap { simTaskTestlet ->
                        simTaskTestlet.moduleIdBySimTaskId.filterValues { it == this.id}.keys.map { ph.getSimulationTaskById(it) }
                    }
            }
    }

    /**
     * Homework tasks come first, and distinct drops any task that is also found in a testlet.
     */
    val allSimulationTasks: List<PHSimulationTask> by lazy { (homeworkSimulationTasks + testletSimulationTasks).distinct() }

    val allEssays by lazy {
        ph.essays.filter { it.moduleId == this.id}
    }

    val homeworkEssays by lazy {
        allEssays.filter { it.type == EssayType.Homework }
    }

    val practiceTestEssays by lazy {
        allEssays.filter { it.type == EssayType.PracticeTest }
    }

    val testletEssays by lazy {
        allEssays.filter { it.type == EssayType.SimExam }
    }

    val isExpirable: Boolean
        by lazy { unit.isExpirable }

    override fun hashCode() = id

    data class ModuleVideo(
        private val getVideo: () -> PHVideo,
        val description: String
    ) {
        /**
         * getVideo runs once, on first access, and its result is cached.
         */
        val video: PHVideo by lazy { getVideo() }
    }
}
