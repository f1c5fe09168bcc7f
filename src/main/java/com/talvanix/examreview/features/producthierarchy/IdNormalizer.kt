package com.talvanix.examreview.features.producthierarchy

object IdNormalizer {
    /**
     * Uppercasing can change length, as "ß" becomes "SS", so character indexes may shift.
     */
    fun altId(value: String): String {
        // Uppercases with locale-independent rules.
        return value.uppercase()
    }
}
