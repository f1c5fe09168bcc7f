/*
 * Defines the serializable response body that pairs a list of licensed parts with the user's
 * account details, with each part built from a PartLicense through fromPurchasedPart.
 */
package com.talvanix.examreview.features.license.controller

import com.talvanix.examreview.features.license.service.PartLicense
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class LicenseResponse(
    val parts: List<Part>,
    val user: User
) {
    @Serializable
    data class User(
        val username: String,
        val email: String,
        val firstName: String,
        val lastName: String,
        val studentToken: String?,
        val studentHid: String,
        val slfrc: String?,
        val isDemo: Boolean?,
        val permissions: List<String>?,
        val activeContent: String?
    )

    /**
     * The expirationDate and purchaseDate fields are kotlinx LocalDate values, so they serialize
     * as calendar dates with no time or zone.
     */
    @Serializable
    data class Part(
        val id: String,
        val expirationDate: LocalDate,
        val purchaseDate: LocalDate,
        val isActive: Boolean,
        val isUnlimited: Boolean?
    ) {
        companion object {
            /**
             * Maps one PartLicense to its response form: the exposed id is the license's altId,
             * and the dates and the active flag are copied as they are.
             */
            fun fromPurchasedPart(sp: PartLicense) = Part(
                id = sp.altId,
                expirationDate = sp.expirationDate,
                purchaseDate = sp.purchaseDate,
                isActive = sp.isActive,
                // Only an unlimited license is reported; false becomes null
                isUnlimited = sp.isUnlimited().takeIf { it }
            )
        }
    }
}
