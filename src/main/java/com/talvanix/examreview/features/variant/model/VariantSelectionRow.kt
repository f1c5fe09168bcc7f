/*
 * Plain value holding an alt id and a variant name, compared by value.
 */
package com.talvanix.examreview.features.variant.model

data class VariantSelectionRow(
    val altId: String,
    val variantName: String
)
