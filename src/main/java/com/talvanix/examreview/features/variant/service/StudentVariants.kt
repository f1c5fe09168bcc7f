/*
 * Resolves sections and units by alternate id, preferring the selected member of each student
 * variant and falling back to the product hierarchy's own entries. Both lookup maps are built
 * lazily on first use, so later changes behind ph or the variant lists are not reflected. Every
 * key and every query pass through IdNormalizer.altId, so ids that normalize alike are treated as
 * the same entry.
 */
package com.talvanix.examreview.features.variant.service

import com.talvanix.examreview.features.producthierarchy.IdNormalizer
import com.talvanix.examreview.features.producthierarchy.ProductHierarchy
import com.talvanix.examreview.features.producthierarchy.service.PHSection
import com.talvanix.examreview.features.producthierarchy.service.PHUnit

class StudentVariants(
    val ph: ProductHierarchy,
    val sections: List<StudentVariant.Section>,
    val units: List<StudentVariant.Unit>
) {
    private val sectionByAltId: Map<String, PHSection> by lazy {
        buildMap {
            sections.forEach { variant ->
                val s = variant.selected
                // put overwrites, so if two variants normalize to the same id the later one in the
                // list wins.
                put(IdNormalizer.altId(s.altId), s)
            }
            // Fallback: sections of the product hierarchy not covered by a variant
            ph.sections.forEach { s ->
                putIfAbsent(IdNormalizer.altId(s.altId), s)
            }
        }.toMap()
    }

    private val unitByAltId: Map<String, PHUnit> by lazy {
        buildMap {
            units.forEach { variant ->
                val u = variant.selected
                put(IdNormalizer.altId(u.altId), u)
            }
            // Fallback: units of the product hierarchy not covered by a variant
            ph.sections.forEach { s ->
                s.allUnits.forEach { u ->
                    putIfAbsent(IdNormalizer.altId(u.altId), u)
                }
            }
        }.toMap()
    }

    /**
     * Order follows map insertion: variant sections first, then hierarchy sections no variant
     * covered.
     */
    val selectedSections: List<PHSection> by lazy {
        sectionByAltId.values.toList()
    }

    fun findSectionByAltId(sectionAltId: String): PHSection? {
        return sectionByAltId[IdNormalizer.altId(sectionAltId)]
    }

    fun getSectionByAltId(sectionAltId: String): PHSection {
        // Throws NullPointerException when no section matches the normalized id.
        return findSectionByAltId(sectionAltId)!!
    }

    fun findUnitByAltId(unitAltId: String): PHUnit? {
        return unitByAltId[IdNormalizer.altId(unitAltId)]
    }
}
