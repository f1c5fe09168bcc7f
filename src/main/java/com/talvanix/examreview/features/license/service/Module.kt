package com.talvanix.examreview.features.license.service

object Module {
    fun convertBimSupplementalModuleAltIdToSectionAltId(altId: String?) = when {
        altId == null -> null
        // Returns the first character only, so "AUD12-85" and "A 3-81" both give "A".
        SUPPLEMENTAL_MODULE_PATTERN.matches(altId) -> altId.substring(0, 1)
        else -> null
    }

    // Section prefix, one or two digit module number, then a number in the 80s
    private val SUPPLEMENTAL_MODULE_PATTERN = Regex("""(AUD|BEC|FAR|REG|A\s|B\s|F\s|R\s)(\d{1,2})-(8\d)""")
}
