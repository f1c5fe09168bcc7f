/*
 * Defines how a filter turns a ProductHierarchy into the ID sets of content a user may access,
 * grouped by content level.
 */
package com.talvanix.examreview.features.producthierarchy.filter

import com.talvanix.examreview.features.producthierarchy.ProductHierarchy

interface UserContentFilter {
    fun filter(ph: ProductHierarchy): UserContentData

    data class UserContentData(
        val sectionIds: Set<Int>,
        val unitIds: Set<Int>,
        val moduleIds: Set<Int>,
        val simExamIds: Set<Int>,
        val simulationTaskIds: Set<Int>,
        val essayIds: Set<Int>
    )
}
