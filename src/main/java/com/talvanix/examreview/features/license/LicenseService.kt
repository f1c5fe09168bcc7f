/*
 * Decodes a student's stored activation code and decides what it grants. A failed decode means an
 * unknown user, and a demo part grants all sections until it expires. Otherwise, only the code's
 * parts whose alt id the product knows make up the licence. When none of those parts is active,
 * the returned error names which mix of expired and other parts caused it.
 */
package com.talvanix.examreview.features.license

import com.talvanix.common.legacy.LegacyCore
import com.talvanix.common.utils.extensions.isBefore
import com.talvanix.common.utils.extensions.left
import com.talvanix.common.utils.extensions.right
import com.talvanix.common.utils.extensions.today
import com.talvanix.examreview.features.authentication.model.StudentRow
import com.talvanix.examreview.features.common.ProductProperties
import com.talvanix.examreview.features.license.service.ActivationCode
import com.talvanix.examreview.features.license.service.PartLicense
import com.talvanix.examreview.features.license.service.ProductAccessError
import com.talvanix.examreview.features.license.service.UserActivation
import com.talvanix.examreview.features.license.service.UserLicense
import it.czerwinski.kotlin.util.Either
import it.czerwinski.kotlin.util.Left
import it.czerwinski.kotlin.util.Right
import kotlinx.datetime.LocalDate

/**
 * Turns a student's stored activation code into the licence it grants. The code's signature is
 * checked by the native core while it is decoded.
 */
class LicenseService(
    private val productProperties: ProductProperties,
    private val legacyCore: LegacyCore,
) {
    fun getUserActivationByStudent(student: StudentRow): Either<ProductAccessError, UserActivation> {
        // Every decode failure maps to UnknownUser, and the Left's own value is dropped.
        val activationCode = when (val decoded = ActivationCode.decode(legacyCore, productProperties.product, student.encodedActivationCode)) {
            is Left -> return ProductAccessError.UnknownUser.left()
            is Right -> decoded.value
        }

        // A demo code grants every main course section until the demo part expires.
        activationCode.partsById[ProductProperties.DEMO_PART]?.let { demo ->
            return if (demo.expirationDate.isBefore(LocalDate.today())) {
                // isBefore is strict, so a demo whose expirationDate is today still passes; it
                // fails from the next day on.
                ProductAccessError.DemoExpired.left()
            } else {
                // Once a demo part is present, the code's other parts are never looked at.
                val parts = productProperties.buildActiveLicensePartsFromAltIds(productProperties.sectionIdentifiers)
                UserActivation(activationCode, UserLicense(parts, isDemo = true)).right()
            }
        }

        // Parts whose alt id the product does not know are left out.
        val parts = activationCode.partsById.values.mapNotNull { part ->
            productProperties.partTypeByAltId[part.partId]?.let { partType ->
                PartLicense(part.partId, partType, part.purchaseDate, part.expirationDate, part.isUnlimited, isExtra = false)
            }
        }

        // Order matters: a single active part grants access even when others are expired. For
        // example, [expired, neither] gives ExpiredDisabledLicenses, and [expired, expired] gives
        // ExpiredLicenses.
        return when {
            parts.isEmpty() -> ProductAccessError.NoLicenses.left()
            parts.any { it.isActive } -> UserActivation(activationCode, UserLicense(parts, isDemo = false)).right()
            parts.all { it.isExpired() } -> ProductAccessError.ExpiredLicenses.left()
            // Parts that are neither active nor expired have not started yet.
            parts.none { it.isExpired() } -> ProductAccessError.DisabledLicenses.left()
            else -> ProductAccessError.ExpiredDisabledLicenses.left()
        }
    }
}
