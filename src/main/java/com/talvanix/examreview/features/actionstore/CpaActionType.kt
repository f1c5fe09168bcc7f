/*
 * Assigns Short codes to three action kinds and builds a reverse map from code to constant.
 */
package com.talvanix.examreview.features.actionstore

enum class CpaActionType(
    val value: Short,
) {

    SELECT_SECTION_VERSION(22),
    PDF_ANNOT(41),
    SIMULATION_TASK_MARKED(43);

    companion object {

        val enumByValue: Map<Short, CpaActionType> = values().associateBy { it.value }
    }
}
