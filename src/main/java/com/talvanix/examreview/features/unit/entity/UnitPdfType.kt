/*
 * Maps each unit PDF kind to its API string code and back.
 */
package com.talvanix.examreview.features.unit.entity

enum class UnitPdfType(val apiValue: String) {
    TeachingSlides("techSlids"),
    DigitalTextbook("digTxtbks"),
    PrintableFlashcards("flashPrintbl");
    companion object {
        private val instanceByApiValue = values().associateBy { it.apiValue }
        /**
         * Returns null for any code not among the three listed.
         */
        fun fromApiValue(value: String): UnitPdfType? = instanceByApiValue[value]
    }
}
