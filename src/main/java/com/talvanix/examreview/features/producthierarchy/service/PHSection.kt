/*
 * Models one product-hierarchy section and works out its units, modules and sim exams on first
 * access by filtering the owning ProductHierarchy's lists by this section's id. Modules come from
 * flattening the section's units. Per-kind lookups group those lists once and return an empty list
 * for a kind with no entries. Expiry is checked against today's date in the app time zone.
 */
package com.talvanix.examreview.features.producthierarchy.service

import com.talvanix.common.utils.DateUtil
import com.talvanix.common.utils.extensions.isAfter
import com.talvanix.examreview.features.producthierarchy.ProductHierarchy
import kotlinx.datetime.LocalDate

/**
 * Represents a section of the product hierarchy, with its units, modules and sim exams resolved lazily
 * from the owning [ProductHierarchy].
 */
data class PHSection(
    val ph: ProductHierarchy,
    val id: Int,
    val altId: String,
    val title: String,
    val menuOrder: Int,
    val variantExpirationDate: LocalDate?,
    val contentSummary: String?,
    val abbrev: String,
    val variantName: String,
    val aicpaEbook: PHEbook?
) {

    val allUnits: List<PHUnit> by lazy { ph.allUnits.filter { it.sectionId == id } }

    val mcUnits: List<PHUnit> by lazy { ph.mcUnits.filter { it.sectionId == id } }

    private val unitsByKind: Map<PHKind, List<PHUnit>> by lazy {
        allUnits.groupBy(PHUnit::kind)
    }

    fun unitsByKind(kind: PHKind): List<PHUnit> = unitsByKind[kind] ?: listOf()


    val allModules: List<PHModule> by lazy { allUnits.flatMap { it.modules } }

    private val modulesByKind: Map<PHKind, List<PHModule>> by lazy {
        allModules.groupBy(PHModule::kind)
    }

    /**
     * Built from mcUnits rather than allModules, so it holds only the modules of this section's mc
     * units.
     */
    val mcModules: List<PHModule> by lazy { mcUnits.flatMap { it.modules } }

    fun modulesByKind(kind: PHKind): List<PHModule> = modulesByKind[kind] ?: listOf()


    val allSimExams: List<PHSimExam> by lazy {
        ph.simExams.filter { it.section.id == id }
    }

    val isExpirable: Boolean by lazy { variantExpirationDate != null }

    fun isExpired(): Boolean {
        // A date equal to today is not after today, so a section counts as expired on its
        // expiration date itself, and a null date never expires.
        return (variantExpirationDate != null) && (!(variantExpirationDate isAfter DateUtil.todayInAppTimeZone()))
    }


    //===== overrides/misc ========================================================================

    override fun toString(): String = "${altId}_${title}"

    /**
     * The hash uses only id, while the data-class equals still compares every constructor field.
     */
    override fun hashCode(): Int = id

}
