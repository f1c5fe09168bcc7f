/*
 * Declares a contract for running SQL queries and updates against a located database, passing
 * parameter values as a list of Field and getting rows keyed by column name. Field is a tagged
 * value holding one of five types. Its constructors take nullable Kotlin values and set the tag to
 * Null when given null. Its typed getters return the payload, return the caller's fallback for
 * Null, or throw when the tag differs. The date, instant and boolean getters build on the text and
 * integer getters. RecordSet pairs column names with rows, and DatabaseLocator selects a database
 * by one of three locator types.
 */
package com.talvanix.common.legacy

import com.talvanix.common.utils.logger
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate

// =====================================================================================================================
interface LegacyDatabaseManager {
// =====================================================================================================================
    fun executeQuery(db: DatabaseLocator, sql: String, fields: List<Field> = emptyList()): RecordSet?
    fun executeUpdate(db: DatabaseLocator, sql: String, fields: List<Field> = emptyList()): Int?
    fun addStateDatabaseInitializationScript(sql: String)

    // =================================================================================================================
    class Field {
    // =================================================================================================================
        enum class FieldType { Null, Integer, Real, Text, Blob }
        // The tag decides which payload is meaningful, while the other payloads keep their
        // defaults (0, 0.0, empty string, empty array), so reads should go through the typed
        // getters that check the tag.
        val type: FieldType
        val integerValue: Long
        val realValue: Double
        val textValue: String
        val binaryValue: ByteArray

        constructor(
            type: FieldType = FieldType.Null,
            integerValue: Long = 0,
            realValue: Double = 0.0,
            textValue: String = "",
            binaryValue: ByteArray = ByteArray(0)
        ) {
            this.type = type
            this.integerValue = integerValue
            this.realValue = realValue
            this.textValue = textValue
            this.binaryValue = binaryValue
        }

        // A null Long gives a Null field with integerValue 0, while Field(5L) gives an Integer
        // field holding 5.
        constructor(integerValue: Long?) : this(
            type = if (integerValue == null) FieldType.Null else FieldType.Integer,
            integerValue = integerValue ?: 0
        )

        // Widens to Long, so Int and Long inputs both produce Integer fields.
        constructor(integerValue: Int?) : this(integerValue?.toLong())

        constructor(realValue: Double?) : this(
            type = if (realValue == null) FieldType.Null else FieldType.Real,
            realValue = realValue ?: 0.0
        )

        // The empty body adds nothing beyond the delegated constructor.
        constructor(textValue: String?) : this(
            type = if (textValue == null) FieldType.Null else FieldType.Text,
            textValue = textValue ?: ""
        ) { }

        constructor(binaryValue: ByteArray?) : this(
            type = if (binaryValue == null) FieldType.Null else FieldType.Blob,
            binaryValue = binaryValue ?: ByteArray(0)
        )

        // Stored as epoch milliseconds
        constructor(instant: Instant?) : this(instant?.toEpochMilliseconds())

        // Only Integer returns its payload, and Null returns the fallback, which defaults to null.
        // Real, Text and Blob throw rather than convert, so a Real 2.0 is not readable as an
        // integer.
        fun getInteger(fallback: Long? = null): Long? =
            when (type) {
                FieldType.Integer -> integerValue
                FieldType.Null -> fallback
                else -> throw IllegalStateException("Expected type int but found ${type.name.lowercase()} instead")
            }

        fun getReal(fallback: Double? = null): Double? =
            when (type) {
                FieldType.Real -> realValue
                FieldType.Null -> fallback
                else -> throw IllegalStateException("Expected type real but found ${type.name.lowercase()} instead")
            }

        fun getText(fallback: String? = null): String? =
            when (type) {
                FieldType.Text -> textValue
                FieldType.Null -> fallback
                else -> throw IllegalStateException("Expected type text but found ${type.name.lowercase()} instead")
            }

        fun getBinary(fallback: ByteArray? = null): ByteArray? =
            when (type) {
                FieldType.Blob -> binaryValue
                FieldType.Null -> fallback
                else -> throw IllegalStateException("Expected type blob but found ${type.name.lowercase()} instead")
            }

        // A Null field returns the fallback. Text is parsed with LocalDate.parse, and parse
        // failures are logged and give null instead of the fallback.
        fun getLocalDate(fallback: LocalDate? = null): LocalDate? {
            return if (type == FieldType.Null)
                fallback
            else {
                // ifEmpty turns an empty string into null so that the s!! inside the try fails and
                // takes the same log-and-null path as unparsable text. This getText call sits
                // outside the try, so a non-text, non-null field throws IllegalStateException to
                // the caller.
                val s = getText()!!.ifEmpty { null }
                try {
                    LocalDate.parse(s!!)
                }
                catch (_: Exception) {
                    logger.e { "Failed to parse `$s` as LocalDate" }
                    null
                }
            }
        }

        // Reads the integer as epoch milliseconds, matching the Instant constructor, so 1500
        // becomes 1.5 seconds after the epoch. Non-integer types throw through getInteger.
        fun getInstant(fallback: Instant? = null): Instant? =
            if (type == FieldType.Null)
                fallback
            else
                Instant.fromEpochMilliseconds(getInteger()!!)

        // Any nonzero integer is true, so 2 and -1 both give true, while 0 gives false. A
        // non-integer, non-null field throws through getInteger.
        fun getBoolean(fallback: Boolean? = null): Boolean? =
            if (type == FieldType.Null)
                fallback
            else
                getInteger()!! != 0L
    }

    // =================================================================================================================
    data class RecordSet(val cols: List<String>, val rows: List<Row>) {
    // =================================================================================================================
        data class Row(val valuesByColumn: Map<String, Field>)

        companion object {
            /**
             * A single shared instance with no columns and no rows.
             */
            val EMPTY = RecordSet(emptyList(), emptyList())
        }
    }

    // =================================================================================================================
    open class DatabaseLocator(val type: DatabaseLocatorType, val id: Int, val nameOrPath: String = "") {
    // =================================================================================================================
        enum class DatabaseLocatorType { Id, ActiveContentFilename, Path }
    }
}
