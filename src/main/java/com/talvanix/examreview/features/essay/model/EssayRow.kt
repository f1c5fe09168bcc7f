/*
 * One essay record as built by EssayDao.
 */
package com.talvanix.examreview.features.essay.model

import com.talvanix.examreview.features.essay.entity.EssayType

data class EssayRow (
    val id: Int,
    val moduleId: Int,
    val essayNumber: Int,
    val type: EssayType
)
