/*
 * Turns a base64 activation packet into a checked license record. decode rejects short packets,
 * lets the legacy core validate the encoded text, drops the 64-byte signature and parses the
 * remaining UTF-8 text as key=value lines. The result is returned only if the lazy validity check
 * passes, and each failure is a Left message. Fields initialize in declaration order, so
 * properties must stay above the fields that read it.
 */
package com.talvanix.examreview.features.license.service

import com.talvanix.common.legacy.LegacyCore
import com.talvanix.common.utils.extensions.left
import com.talvanix.common.utils.extensions.right
import com.talvanix.common.utils.logger
import com.talvanix.examreview.features.authentication.service.PartActivation
import com.talvanix.examreview.features.common.ERProduct
import io.ktor.util.InternalAPI
import io.ktor.util.decodeBase64Bytes
import it.czerwinski.kotlin.util.Either
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate

class ActivationCode private constructor(rawCode: String, private val product: ERProduct) {
    /**
     * Splits each line at its first '=', so values may hold '='; lines with no '=' or a leading
     * one are dropped, and a repeated key keeps its last value.
     */
    val properties = rawCode.split("\n").mapNotNull {
        val index = it.indexOf('=')
        if (index <= 0) null
        else {
            val key = it.substring(0, index)
            val value = it.substring(index + 1)
            key to value
        }
    }.toMap()

    /**
     * Missing or unparsable values fall back to -1, empty strings, 0u or DISTANT_PAST, all of
     * which isValid rejects.
     */
    val studentId = properties["studentId"]?.toIntOrNull() ?: -1
    val studentToken = properties["studentToken"] ?: ""
    val username = properties["username"]?.trim() ?: ""
    val firstName = (properties["firstName"] ?: "").trim()
    val lastName = (properties["lastName"] ?: "").trim()
    val productId = properties["productId"]?.toIntOrNull() ?: -1
    /**
     * toUInt keeps the low 32 bits, so 4294967297 becomes 1u and -1 becomes 4294967295u.
     */
    val machineId = properties["machineId"]?.toLongOrNull()?.toUInt() ?: 0u
    val activationDateTime =
        properties["activationDateTime"]?.let { s ->
            try {
                Instant.parse(s)
            } catch (ex: Throwable) {
                val msg = "Badly formatted activation date time:[$s]"
                logger.w(ex) { msg }
                null
            }
        } ?: Instant.DISTANT_PAST

    /**
     * Each purchaseDate@<altId> key names a part; substring(13) strips that 13-character prefix,
     * so purchaseDate@F1 yields F1.
     */
    val partsById =
        properties.keys.filter { it.startsWith("purchaseDate@") }
            .map { it.substring(13) }
            .mapNotNull { altId ->
                try {
                    val purchaseDate =
                        LocalDate.parse(properties["purchaseDate@$altId"]!!.substring(0, 10))
                    val expDate =
                        LocalDate.parse(properties["expirationDate@$altId"]!!.substring(0, 10))
                    val unlimited = properties["isUnlimited@$altId"]?.toBoolean() ?: false
                    altId to PartActivation(altId, purchaseDate, expDate, unlimited)
                } catch (ex: Throwable) {
                    logger.w(ex) { "Failed to parse activation data for alt id: $altId" }
                    null
                }
            }
            .toMap()

    /**
     * Computed once, on first read in decode; productId must equal the product's bimId.
     */
    private val isValid by lazy {
        studentId >= 0 && studentToken.isNotEmpty() && username.isNotEmpty() && firstName.isNotEmpty() && lastName.isNotEmpty() && productId == product.bimId && machineId != 0u && activationDateTime != Instant.DISTANT_PAST
    }

    companion object {
        @OptIn(InternalAPI::class)
        fun decode(
            legacyCore: LegacyCore,
            product: ERProduct,
            encodedActivationCode: String,
        ): Either<String, ActivationCode> {
            val packetBytes = encodedActivationCode.decodeBase64Bytes()

            if (packetBytes.size < 64) {
                return "Invalid activation code signature".left()
            }

            if (!legacyCore.validateActivation(encodedActivationCode)) {
                return "Corrupt activation code".left()
            }

            // The code text follows the 64-byte signature
            val index = 64
            val length = packetBytes.size
            val codeBytes = packetBytes.sliceArray(index until length)
            val rawCode = codeBytes.toString(Charsets.UTF_8)
            val activationCode = ActivationCode(rawCode, product)

            return if (activationCode.isValid) {
                activationCode.right()
            } else {
                "Failed to decode activation code".left()
            }
        }
    }
}
