/*
 * Builds the sets of content IDs that a demo user may see in a ProductHierarchy. Every section is
 * kept. Main-course units are cut, per section, to the entries with the lowest menuOrder. Modules,
 * simulation tasks and essays then follow from the units that were kept. Subclasses choose only
 * the per-section cap.
 */
package com.talvanix.examreview.features.producthierarchy.filter

import com.talvanix.examreview.features.producthierarchy.ProductHierarchy
import com.talvanix.examreview.features.producthierarchy.service.PHKind
import com.talvanix.examreview.features.producthierarchy.service.PHModule
import com.talvanix.examreview.features.producthierarchy.service.PHSection
import com.talvanix.examreview.features.producthierarchy.service.PHSimExam

/**
 * maxUnitsInSection must be zero or more, because take rejects negative counts; zero keeps no
 * units and therefore no modules, tasks or essays.
 */
abstract class DemoUserContentFilter(private val maxUnitsInSection: Int) : UserContentFilter {
    override fun filter(ph: ProductHierarchy): UserContentFilter.UserContentData {
        val sectionIds = filterSections(ph).map { it.id }.toSet()
        val unitIds = filterUnits(ph).toSet()
        val modules = filterModules(ph, unitIds)
        val moduleIds = modules.map { it.id }.toSet()
        // Demo users get no simulated exams, so no exam tasks are added to the simulation task
        // IDs.
        val simExamIds = emptySet<Int>()
        val simulationTaskIds = filterSimulationTaskIds(modules, emptyList()).toSet()
        val essayIds = modules.flatMap { it.homeworkEssays }.map { it.id }.toSet()
        return UserContentFilter.UserContentData(sectionIds, unitIds, moduleIds, simExamIds, simulationTaskIds, essayIds)
    }

    private fun filterSimulationTaskIds(filteredModules: List<PHModule>, filteredSimExams: List<PHSimExam>): List<Int> {
        val moduleTasks = filteredModules.flatMap { it.homeworkSimulationTasks }
        val examTasks = filteredSimExams.flatMap { it.allSimTasks }
        return (moduleTasks + examTasks).map { it.id }
    }

    private fun filterModules(ph: ProductHierarchy, filteredUnitIds: Set<Int>): List<PHModule> {
        return ph.mcModules.filter { it.unitId in filteredUnitIds }
    }

    private fun filterUnits(ph: ProductHierarchy): List<Int> {
        // Units are grouped by sectionId and each group is sorted by menuOrder; for example, menu
        // orders 3, 1, 2 with a cap of 2 keep the units at 1 and 2.
        val unitsBySection = ph.unitsByKind(PHKind.MainCourse).groupBy { it.sectionId }
        val allFilteredUnits = unitsBySection.values.flatMap { units ->
            units.sortedBy { it.menuOrder }.take(maxUnitsInSection)
        }

        return allFilteredUnits.map { it.id }
    }

    private fun filterSections(ph: ProductHierarchy): List<PHSection> = ph.sections
}
