/*
 * Names each licensed part kind with a display title template and a flag telling whether that
 * part's alt id ends with a section alt id.
 */
package com.talvanix.examreview.features.license.entity

import com.talvanix.examreview.features.common.ProductProperties

@Suppress("Reformat")
enum class PartType(
    private val title: String,
    val altIdHasSectionIdSuffix: Boolean,
) {
    MainCourseSection("MP %section% Software", altIdHasSectionIdSuffix = true),
    FinalReviewSection("MP Final Review %section% Software", true),

    Flashcards("Flashcards", altIdHasSectionIdSuffix = false),
    PrintedFlashcardsSection("Printed Flashcards %section%", true),
    SupplMCQsSection("Supplemental MCQs: %section%", true),
    GuidedSimExamReviewSection("Guided Simulated Exam Review %section%", true),
    ;

    fun getTitle(sectionAltId: String?): String {
        // A null or unmapped alt id becomes "Unknown"; templates without %section%, like
        // Flashcards, come back unchanged.
        val sectionName = sectionAltId?.let { ProductProperties.TITLE_BY_SECTION_ALT_ID[it] } ?: "Unknown"
        return title.replace("%section%", sectionName)
    }

    companion object {
        val all = values().toSet()
    }
}
