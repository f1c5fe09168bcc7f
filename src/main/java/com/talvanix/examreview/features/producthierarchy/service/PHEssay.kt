/*
 * Identifies one essay by id, module id, number and type within its hierarchy.
 */
package com.talvanix.examreview.features.producthierarchy.service

import com.talvanix.examreview.features.essay.entity.EssayType
import com.talvanix.examreview.features.producthierarchy.ProductHierarchy

data class PHEssay(
    val ph: ProductHierarchy,
    
    val id: Int,
    val moduleId: Int,
    
    val essayNumber: Int,
    
    val type: EssayType
) {
    /**
     * Hash uses id alone.
     */
    override fun hashCode() = id
}
