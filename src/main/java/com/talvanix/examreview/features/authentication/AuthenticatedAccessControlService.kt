/*
 * Decides whether a student's license grants access to sections, units, modules, simulation tasks
 * and simulated exams. Items are looked up in the product hierarchy from the factory. Every check
 * returns false when the hierarchy or the item is absent. Demo licenses must also find the item's
 * id in the demo content data, and they are denied when that data is null. Module and task checks
 * call the unit and exam checks, so demo requirements stack across levels.
 */
package com.talvanix.examreview.features.authentication

import com.talvanix.examreview.features.authentication.service.Student
import com.talvanix.examreview.features.producthierarchy.ProductHierarchy
import com.talvanix.examreview.features.producthierarchy.ProductHierarchyFactory
import com.talvanix.examreview.features.producthierarchy.filter.UserContentFilter
import com.talvanix.examreview.features.producthierarchy.filter.UserContentFilterFactory
import com.talvanix.examreview.features.producthierarchy.service.PHKind
import com.talvanix.examreview.features.producthierarchy.service.PHModule
import com.talvanix.examreview.features.producthierarchy.service.PHSection
import com.talvanix.examreview.features.producthierarchy.service.PHSimExam
import com.talvanix.examreview.features.producthierarchy.service.PHSimulationTask
import com.talvanix.examreview.features.producthierarchy.service.PHUnit
import com.talvanix.examreview.features.simexam.entity.SimExamKind

class AuthenticatedAccessControlService(
    private val productHierarchyFactory: ProductHierarchyFactory,
    private val userContentFilterFactory: UserContentFilterFactory,
) {

    /**
     * An unknown id gives false, as does a missing hierarchy.
     */
    fun hasMainCourseSectionAccess(student: Student, sectionId: Int): Boolean {
        return getProductHierarchy()?.sectionById?.get(sectionId)?.let { section ->
            student.license.hasMainCourseSection(section)
        } ?: false
    }

    /**
     * Several sections can share an alt id, and only the first one returned is checked against the
     * core license.
     */
    fun hasCoreSectionAccess(student: Student, sectionAltId: String): Boolean {
        return getProductHierarchy()?.getSectionsByAltId(sectionAltId)?.firstOrNull()?.let { section ->
            student.license.hasCoreSection(section)
        } ?: false
    }

    fun hasCoreSectionAccess(student: Student, sectionId: Int): Boolean {
        return getProductHierarchy()?.sectionById?.get(sectionId)?.let { section ->
            student.license.hasCoreSection(section)
        } ?: false
    }

    /**
     * This needs no product hierarchy, because the answer comes straight from the license.
     */
    fun hasSectionSupplementalMcqAccess(student: Student, section: PHSection): Boolean {
        return isSupplementalMcqInUserParts(student, section)
    }

    fun hasUnitAccess(student: Student, unitId: Int): Boolean {
        return getProductHierarchy()?.unitById?.get(unitId)?.let { unit ->
            hasUnitAccess(student, unit)
        } ?: false
    }

    /**
     * The hierarchy is fetched only to require that one exists. A main-course unit needs its
     * section license and, for demo licenses, its unit id in the demo data. A final-review unit
     * skips the demo check.
     */
    fun hasUnitAccess(student: Student, unit: PHUnit): Boolean {
        return getProductHierarchy()?.let { productHierarchy ->
            when(unit.kind) {
                PHKind.MainCourse -> {
                    student.license.hasMainCourseSection(unit.section)
                        && (!student.license.isDemo || getDemoUserContentData()?.unitIds?.contains(unit.id) ?: false)
                }
                PHKind.FinalReview -> {
                    student.license.hasFinalReviewSection(unit.section)
                }
            }
        } ?: false
    }

    /**
     * A demo student needs the unit id (through hasUnitAccess) and the module id listed. For
     * example, unitIds {5} with empty moduleIds grants unit 5 but none of its modules.
     */
    fun hasModuleAccess(student: Student, module: PHModule): Boolean {
        return getProductHierarchy()?.let { productHierarchy ->
            hasUnitAccess(student, module.unit)
                    && (!student.license.isDemo || getDemoUserContentData()?.moduleIds?.contains(module.id) ?: false)
        } ?: false
    }

    fun hasModuleAccess(student: Student, moduleId: Int): Boolean {
        return getProductHierarchy()?.moduleById?.get(moduleId)?.let { module ->
            hasModuleAccess(student, module)
        } ?: false
    }

    fun hasSimulatedTaskAccess(student: Student, simTask: PHSimulationTask): Boolean {
        return getProductHierarchy()?.let { productHierarchy ->
            var hasModuleOrExamAccess = false

            // Check if user has homework module access, testlet simulation task
            if (simTask.homeworkModule != null) {
                if (hasModuleAccess(student, checkNotNull(simTask.homeworkModule))) {
                    hasModuleOrExamAccess = true
                }
            }
            if (!hasModuleOrExamAccess && simTask.testletModule != null) {
                // The exam is the first one whose testlets list this task's id. If there is no
                // match, the exam is null, which hasSimExamAccess treats as false.
                val simExam = productHierarchy.simExams.find { it.simTaskTestlets.any { it.simTaskIds.contains(simTask.id) } }
                if (hasSimExamAccess(student, simExam)) {
                    hasModuleOrExamAccess = true
                }
            }

            // Whichever path granted access, demo students also need the task id in
            // simulationTaskIds.
            hasModuleOrExamAccess
                    && (!student.license.isDemo || getDemoUserContentData()?.simulationTaskIds?.contains(simTask.id) ?: false)
        } ?: false
    }

    /**
     * Unit-kind exams are gated by the main-course section license, the same as MainCourse exams.
     * A null exam yields false.
     */
    fun hasSimExamAccess(student: Student, simExam: PHSimExam?): Boolean {
        return simExam?.let {
            (when(simExam.kind) {
                SimExamKind.MainCourse -> {
                    student.license.hasMainCourseSection(simExam.section)
                }
                SimExamKind.FinalReview -> {
                    student.license.hasFinalReviewSection(simExam.section)
                }
                is SimExamKind.Unit -> {
                    student.license.hasMainCourseSection(simExam.section)
                }
            })  && (
                    !student.license.isDemo
                            || getDemoUserContentData()?.simExamIds?.contains(simExam.id) ?: false
                    )
        } ?: false
    }

    private fun isSupplementalMcqInUserParts(student: Student, section: PHSection): Boolean {
        return student.license.hasSupplementalMcqSectionLicense(section)
    }

    private fun getProductHierarchy(): ProductHierarchy? {
        return productHierarchyFactory.get()
    }

    private fun getDemoUserContentData(): UserContentFilter.UserContentData? {
        return userContentFilterFactory.ofContentForDemoStudent()
    }
}
