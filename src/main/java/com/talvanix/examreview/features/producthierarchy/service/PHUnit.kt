/*
 * Describes one unit in a product hierarchy and resolves its section, variant name, modules and
 * expiry lazily from the shared [ProductHierarchy], caching each on first access; units sort by
 * menu order.
 */
package com.talvanix.examreview.features.producthierarchy.service

import com.talvanix.examreview.features.producthierarchy.ProductHierarchy

/**
 * NOTE: [sectionId] and [ph] needed to fetch [section].
 */
data class PHUnit(
    val ph: ProductHierarchy,
    val id: Int,
    val sectionId: Int,
    val altId: String,
    val displayName: String,
    val title: String,
    val kind: PHKind,
    val weight: Int,
    val unitedEbook: PHEbook?,
    val outlinesEbook: PHEbook?,
    val taxFormsEbook: PHEbook?,
    val taxFormsPanoptoFolderId: String?,
    val menuOrder: Int
) : Comparable<PHUnit> {

    /**
     * Throws NoSuchElementException if no section in [ph] has [sectionId]; variantName and
     * isExpirable both read through this property.
     */
    val section: PHSection by lazy {
        ph.sections.first { it.id == sectionId }
    }
    val variantName: String by lazy {
        section.variantName
    }
    val modules: List<PHModule> by lazy {
        ph.allModules.filter { it.unitId == id }
    }

    val isExpirable: Boolean by lazy {
        section.isExpirable
    }

    override fun hashCode(): Int = id
    override fun toString(): String = "${altId}_${displayName}"

    /**
     * Ties fall through in order: with menuOrder 2 against 2 and altId "A" against "B" the result
     * is negative, and id decides only when both match.
     */
    override fun compareTo(other: PHUnit): Int {
        var cmp = menuOrder.compareTo(other.menuOrder)
        if(cmp == 0) {
            cmp = altId.compareTo(other.altId)
            if(cmp == 0) {
                cmp = id.compareTo(other.id)
            }
        }
        return cmp
    }
}
