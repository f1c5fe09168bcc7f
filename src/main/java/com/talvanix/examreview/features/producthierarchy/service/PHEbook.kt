/*
 * Bundles one ebook's content rows with its hierarchy and lazily resolves which module, unit and
 * section there refer to it.
 */
package com.talvanix.examreview.features.producthierarchy.service

import com.talvanix.examreview.features.ieb.model.EbookFormControlRow
import com.talvanix.examreview.features.ieb.model.EbookPageLectureRow
import com.talvanix.examreview.features.ieb.model.EbookQuestionLectureRow
import com.talvanix.examreview.features.ieb.model.EbookQuestionRow
import com.talvanix.examreview.features.ieb.model.EbookVideoRow
import com.talvanix.examreview.features.producthierarchy.ProductHierarchy

data class PHEbook(
    val ph: ProductHierarchy,
    
    val id: Int,
    val ebookNumber: Int,
    
    val videos: Collection<EbookVideoRow>,
    val pageLectures: Collection<EbookPageLectureRow>,
    val questions: Collection<EbookQuestionRow>,
    
    val formControls: Collection<EbookFormControlRow>,
    
    val questionLectures: Collection<EbookQuestionLectureRow>
) {
    /**
     * Cached on first read, even when null, so the hierarchy's modules must be loaded by then.
     */
    val module: PHModule? by lazy {
        ph.allModules.firstOrNull { it.lectureEbook == this }
    }
    val unit: PHUnit? by lazy {
        // Falls back to units holding this as united, outlines or tax-forms ebook.
        module?.unit ?: ph.allUnits.firstOrNull { it.unitedEbook == this || it.outlinesEbook == this || it.taxFormsEbook == this }
    }
    val section: PHSection? by lazy {
        unit?.section ?: ph.sections.firstOrNull { it.aicpaEbook == this }
    }
    
    /**
     * Hashes by id only; equality still compares every constructor property.
     */
    override fun hashCode() = id
}
