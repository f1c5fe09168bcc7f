/*
 * Declares the narrow lookup the DAO implements, returning the practice test rows whose section
 * alt id is in the given collection.
 */
package com.talvanix.examreview.features.adaptivesession

import com.talvanix.examreview.features.adaptivesession.model.AdaptiveSectionPracticeTestRow

interface AdaptiveSectionPracticeTestServiceDao {

    fun findBySectionAltIds(
        sectionAltIds: Collection<String>,
    ): List<AdaptiveSectionPracticeTestRow>

}
