/*
 * Answers license questions about which course parts a user can open, all derived from the fixed
 * parts list. Main course and final review parts together form the "core" sections. Each derived
 * list is computed on first read and cached. The has-methods scan parts directly on every call,
 * and most of them consider only active parts.
 */
package com.talvanix.examreview.features.license.service

import com.talvanix.examreview.features.common.ProductProperties
import com.talvanix.examreview.features.license.entity.PartType
import com.talvanix.examreview.features.producthierarchy.service.PHSection

class UserLicense(
    val parts: List<PartLicense>,
    val isDemo: Boolean
) {
    /**
     * Shared by the two core-section lists below, so the type filter runs only once.
     */
    private val coreParts: List<PartLicense> by lazy { parts.filter { it.partType == PartType.MainCourseSection || it.partType == PartType.FinalReviewSection } }

    val activeMainCourseSectionAltIds: List<String> by lazy { parts.filter { it.isActive && it.partType == PartType.MainCourseSection }.map { it.altId } }
    /**
     * Expects every core part to carry a sectionAltId; a core part without one throws on first
     * read.
     */
    val activeCoreSectionAltIds: List<String> by lazy { coreParts.filter { it.isActive }.map { it.sectionAltId!! } }
    /**
     * Ignores isActive, so expired core parts are kept as well.
     */
    val activeOrExpiredCoreSectionAltIds: List<String> by lazy { coreParts.map { it.sectionAltId!! } }
    val activeMainCourseSectionParts: List<PartLicense> by lazy { parts.filter { it.isActive && it.partType == PartType.MainCourseSection } }
    val activePartAltIds: List<String> by lazy { parts.filter { it.isActive }.map { it.altId } }

    fun hasFlashcardLicense(): Boolean {
        return parts.any { it.isActive && it.altId.equals("FLASH", ignoreCase = true) }
    }

    /**
     * Matches the part's own altId exactly, ignoring case, unlike the suffix match used for final
     * review sections.
     */
    fun hasMainCourseSectionWithAltId(sectionAltId: String): Boolean {
        return parts.any { it.isActive && it.partType == PartType.MainCourseSection && it.altId.equals(sectionAltId, ignoreCase = true) }
    }

    fun hasMainCourseSection(section: PHSection): Boolean {
        return hasMainCourseSectionWithAltId(section.altId)
    }

    fun hasCoreSection(section: PHSection): Boolean {
        return hasCoreSectionWithAltId(section.altId)
    }

    fun hasCoreSectionWithAltId(sectionAltId: String): Boolean {
        // Tries the exact main course match first, then falls back to the final review suffix
        // match.
        return hasMainCourseSectionWithAltId(sectionAltId) || hasFinalReviewSectionWithAltId(sectionAltId)
    }

    fun hasSectionWithPartAltId(partAltId: String): Boolean {
        // Compares the part altId directly, so final review parts need an exact match here too.
        return parts.any { it.altId.equals(partAltId, ignoreCase = true) && it.isActive &&
            (it.partType == PartType.FinalReviewSection || it.partType == PartType.MainCourseSection) }
    }

    fun hasFinalReviewSection(section: PHSection): Boolean {
        // Suffix match, ignoring case: a part "XREG" matches section "REG".
        return parts.any { it.isActive && it.partType == PartType.FinalReviewSection && it.altId.endsWith(section.altId, ignoreCase = true) }
    }

    fun hasFinalReviewSectionWithAltId(sectionAltId: String): Boolean {
        return parts.any { it.isActive && it.partType == PartType.FinalReviewSection && it.altId.endsWith(sectionAltId, ignoreCase = true) }
    }

    fun hasAnyFinalReviewSection(): Boolean {
        return parts.any { it.isActive && it.partType == PartType.FinalReviewSection }
    }

    fun hasSupplementalMcqSectionLicense(section: PHSection): Boolean {
        // Maps the section to its supplemental MCQ part id, then requires an exact
        // case-insensitive match.
        val supplementalMcqPartAltId = ProductProperties.getSupplementalMcqPartAltIdBySectionAltId(section.altId)

        return parts.any { it.isActive && it.partType == PartType.SupplMCQsSection && it.altId.equals(supplementalMcqPartAltId, ignoreCase = true) }
    }
}
