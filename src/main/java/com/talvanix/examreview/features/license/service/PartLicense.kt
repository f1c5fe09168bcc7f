/*
 * Holds one licensed part's dates and derives activity, expiry, unlimited status, section and
 * title.
 */
package com.talvanix.examreview.features.license.service

import com.talvanix.common.utils.DateUtil
import com.talvanix.common.utils.extensions.isBefore
import com.talvanix.common.utils.extensions.isOnOrAfter
import com.talvanix.examreview.features.common.ProductProperties
import com.talvanix.examreview.features.license.entity.PartType
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil

data class PartLicense(
    val altId: String,
    val partType: PartType,
    val purchaseDate: LocalDate,
    val expirationDate: LocalDate,
    private val unlimited: Boolean,
    val isExtra: Boolean
) {
    /**
     * Recomputed per read; zero on the expiration day, so that day is not expired.
     */
    private val numDaysToExpire: Int get() = DateUtil.todayInAppTimeZone().daysUntil(expirationDate)

    /**
     * Fixed at construction, so unlike isExpired it never changes on a long-lived instance.
     */
    val isActive = !isExpired() && DateUtil.todayInAppTimeZone().isOnOrAfter(purchaseDate)

    val sectionAltId = if (partType.altIdHasSectionIdSuffix) {
        // Throws if no known section alt id ends altId.
        ProductProperties.TITLE_BY_SECTION_ALT_ID.keys.first {
            altId.endsWith(it)
        }
    } else {
        null
    }

    fun isExpired() = (numDaysToExpire < 0)

    /**
     * Expirations on or after 2100-01-01 count as unlimited even without the flag.
     */
    fun isUnlimited(): Boolean = unlimited || !expirationDate.isBefore(UNLIMITED_START_DAY)

    val title = partType.getTitle(sectionAltId)

    companion object {
        val UNLIMITED_START_DAY = LocalDate(2100, 1, 1)
    }
}
