/*
 * Resolves the product from the "application.id" setting, then derives its section ids and a map
 * from each known part alt id to its part type. The three lazy properties chain: product feeds
 * sectionIdentifiers, which feeds partTypeByAltId, which the license builder reads. The
 * companion's prefix helpers build the derived alt ids, such as "SMQ A".
 */
package com.talvanix.examreview.features.common

import com.talvanix.common.app.settings.AppSettingProvider
import com.talvanix.common.utils.extensions.today
import com.talvanix.examreview.features.license.entity.PartType
import com.talvanix.examreview.features.license.service.PartLicense
import kotlinx.datetime.LocalDate

class ProductProperties(appSettingProvider: AppSettingProvider) {

    val product: ERProduct by lazy {
        // Computed on first access, so a non-numeric setting (toInt) or an unknown id fails then,
        // not at construction.
        ERProduct.fromProductId(appSettingProvider.getValueForKey("application.id").toInt())
    }

    val sectionIdentifiers: List<String> by lazy {
        when (product) {
            ERProduct.Cma -> CMA_SECTION_PARTS
            // CPA lists only its multiple-choice sections here; the "FR" sections are added
            // separately in partTypeByAltId.
            ERProduct.Cpa -> CPA_MC_SECTION_PARTS
        }
    }

    /**
     * Builds active license parts for the given alt ids; ids without a known part type are skipped.
     */
    fun buildActiveLicensePartsFromAltIds(altIds: Collection<String>): List<PartLicense> {
        // Duplicate ids give one license each; for CPA, ["A", "A", "X"] yields a single "A"
        // license, and "X" is skipped.
        return altIds.distinct().mapNotNull { partAltId ->
            partTypeByAltId[partAltId]?.let { partType ->
                PartLicense(
                    altId = partAltId,
                    partType = partType,
                    purchaseDate = LocalDate.today(),
                    expirationDate = PartLicense.UNLIMITED_START_DAY,
                    unlimited = true,
                    isExtra = false
                )
            }
        }
    }

    /**
     * For CPA, "A" maps to MainCourseSection, "SMQ A", "GSER A" and "PFLASH A" map to their
     * supplemental types, "FR A" maps to FinalReviewSection, and "FLASH" maps to Flashcards. FR
     * entries are added for every product, and DEMO_PART is never a key.
     */
    val partTypeByAltId : Map<String, PartType> by lazy {
        sectionIdentifiers.map {
            it to PartType.MainCourseSection
        }.plus(
            sectionIdentifiers.map { sectionPart ->
                getSupplementalMcqPartAltIdBySectionAltId(sectionPart) to PartType.SupplMCQsSection
            }
        ).plus(
            sectionIdentifiers.map { sectionPart ->
                getGuidedSimulatedExamReviewPartAltIdBySectionAltId(sectionPart) to PartType.GuidedSimExamReviewSection
            }
        ).plus(
            sectionIdentifiers.map { sectionPart ->
                getPrintedFlashcardPartAltIdBySectionAltId(sectionPart) to PartType.PrintedFlashcardsSection
            }
        ).plus(
            CPA_FR_SECTION_PARTS.map {
                it to PartType.FinalReviewSection
            }
        ).plus(
            listOf(FLASH_PART to PartType.Flashcards)
        ).toMap()
    }

    companion object {
        const val DEMO_PART = "DEMO"
        const val FLASH_PART = "FLASH"
        /**
         * Each prefix ends in a space, so "SMQ " + "A" gives "SMQ A".
         */
        private const val SUPPLEMENTAL_MCQ_SECTION_ALT_ID_PREFIX = "SMQ "
        private const val GUIDED_SIM_EXAM_REVIEW_SECTION_ALT_ID_PREFIX = "GSER "
        private const val PRINTED_FLASHCARD_SECTION_ALT_ID_PREFIX = "PFLASH "

        val CPA_MC_SECTION_PARTS = listOf("A", "B", "F", "R")
        val CPA_FR_SECTION_PARTS = listOf("FR A", "FR B", "FR F", "FR R")
        val CMA_SECTION_PARTS = listOf("P1", "P2")

        val TITLE_BY_SECTION_ALT_ID = mapOf(
            "F" to "Financial",
            "A" to "Audit",
            "R" to "Regulation",
            "B" to "Business",
            "P1" to "Part 1",
            "P2" to "Part 2"
        )

        /**
         * Uppercasing makes "fr a" match; the CPA list is checked whatever the current product.
         */
        fun isFinalReviewSectionAltId(sectionAltId: String) = CPA_FR_SECTION_PARTS.contains(sectionAltId.uppercase())

        fun getSectionAltIdBySupplementalMcqPartAltId(partAltId: String) : String{
            // The input is returned unchanged when the prefix is absent, so "SMQ P1" gives "P1"
            // and "P1" stays "P1".
            return partAltId.removePrefix(SUPPLEMENTAL_MCQ_SECTION_ALT_ID_PREFIX)
        }

        fun getSupplementalMcqPartAltIdBySectionAltId(sectionAltId: String) : String{
            return SUPPLEMENTAL_MCQ_SECTION_ALT_ID_PREFIX + sectionAltId
        }

        fun getGuidedSimulatedExamReviewPartAltIdBySectionAltId(sectionAltId: String) : String{
            return GUIDED_SIM_EXAM_REVIEW_SECTION_ALT_ID_PREFIX + sectionAltId
        }

        fun getPrintedFlashcardPartAltIdBySectionAltId(sectionAltId: String) : String{
            return PRINTED_FLASHCARD_SECTION_ALT_ID_PREFIX + sectionAltId
        }
    }
}
