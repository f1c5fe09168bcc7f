/*
 * Bridges the LegacyDatabaseManager interface to the native DjinniCSIDbManager. On the way in,
 * locators and bound fields are converted to their Djinni types, and on the way out, query
 * responses and update counts are converted back to Kotlin types. executeQuery and executeUpdate
 * each convert the locator and every field, make the native call, then translate the result, so a
 * failed query or a negative update count becomes null. Initialization scripts are forwarded
 * unchanged.
 */
package com.talvanix.common

import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.core.DjinniCSIDatabaseLocator
import com.talvanix.core.DjinniCSIDatabaseLocatorType
import com.talvanix.core.DjinniCSIDbField
import com.talvanix.core.DjinniCSIDbFieldType
import com.talvanix.core.DjinniCSIDbManager
import com.talvanix.core.DjinniCSIDbQueryResponse

object NativeDatabaseManager : LegacyDatabaseManager {

    /**
     * Each locator type maps one-to-one onto the native enum, and id and nameOrPath pass through
     * unchanged. The exhaustive when means any new locator type must be mapped here before the
     * code compiles.
     */
    fun LegacyDatabaseManager.DatabaseLocator.toNativeLocator(): DjinniCSIDatabaseLocator =
        DjinniCSIDatabaseLocator(
            when (this.type) {
                LegacyDatabaseManager.DatabaseLocator.DatabaseLocatorType.Id ->
                    DjinniCSIDatabaseLocatorType.ID

                LegacyDatabaseManager.DatabaseLocator.DatabaseLocatorType.ActiveContentFilename ->
                    DjinniCSIDatabaseLocatorType.ACTIVE_CONTENT_FILENAME

                LegacyDatabaseManager.DatabaseLocator.DatabaseLocatorType.Path ->
                    DjinniCSIDatabaseLocatorType.PATH
            },
            this.id,
            this.nameOrPath
        )

    /**
     * All four value slots are passed through whatever the field type is, so only the type tells
     * which slot is meaningful.
     */
    fun LegacyDatabaseManager.Field.toNativeField(): DjinniCSIDbField =
        DjinniCSIDbField(
            when (this.type) {
                LegacyDatabaseManager.Field.FieldType.Null -> DjinniCSIDbFieldType.DB_NULL
                LegacyDatabaseManager.Field.FieldType.Integer -> DjinniCSIDbFieldType.DB_INTEGER
                LegacyDatabaseManager.Field.FieldType.Real -> DjinniCSIDbFieldType.DB_REAL
                LegacyDatabaseManager.Field.FieldType.Text -> DjinniCSIDbFieldType.DB_TEXT
                LegacyDatabaseManager.Field.FieldType.Blob -> DjinniCSIDbFieldType.DB_BLOB
            },
            this.integerValue,
            this.realValue,
            this.textValue,
            this.binaryValue
        )

    /**
     * This is the inverse of toNativeField, except that the native integer slot is named intValue.
     */
    fun DjinniCSIDbField.toKotlinField(): LegacyDatabaseManager.Field =
        LegacyDatabaseManager.Field(
            when (this.type) {
                DjinniCSIDbFieldType.DB_NULL -> LegacyDatabaseManager.Field.FieldType.Null
                DjinniCSIDbFieldType.DB_INTEGER -> LegacyDatabaseManager.Field.FieldType.Integer
                DjinniCSIDbFieldType.DB_REAL -> LegacyDatabaseManager.Field.FieldType.Real
                DjinniCSIDbFieldType.DB_TEXT -> LegacyDatabaseManager.Field.FieldType.Text
                DjinniCSIDbFieldType.DB_BLOB -> LegacyDatabaseManager.Field.FieldType.Blob
            },
            integerValue = this.intValue,
            realValue = this.realValue,
            textValue = this.textValue,
            binaryValue = this.binaryValue
        )

    /**
     * An unsuccessful response yields null. Otherwise each record becomes a Row keyed by column
     * name, pairing columnNames with the record's values by position. Because zip stops at the
     * shorter list, columns [id, name] with values [1] give a row holding only id, and toMap keeps
     * the last value when a column name repeats.
     */
    fun DjinniCSIDbQueryResponse.toKotlinQueryResponse(): LegacyDatabaseManager.RecordSet? =
        when (this.success) {
            false -> null
            true -> LegacyDatabaseManager.RecordSet(
                cols = this.columnNames,
                rows = this.records.map { djinniRecord ->
                    LegacyDatabaseManager.RecordSet.Row(this.columnNames.zip(djinniRecord.values.map { it.toKotlinField() }).toMap())
                }
            )
        }

    /**
     * Negative counts signal failure and map to null, while zero and positive counts are kept: -1
     * gives null and 0 gives 0.
     */
    fun Int.toKotlinUpdateResponse(): Int? =
        when {
            this < 0 -> null
            else -> this
        }

    override fun addStateDatabaseInitializationScript(sql: String) =
        DjinniCSIDbManager.AddStateDatabaseInitializationScript(sql)

    /**
     * Fields are converted in list order and copied into an ArrayList, the collection type the
     * native call takes.
     */
    override fun executeQuery(
        db: LegacyDatabaseManager.DatabaseLocator,
        sql: String,
        fields: List<LegacyDatabaseManager.Field>
    ): LegacyDatabaseManager.RecordSet? =
        DjinniCSIDbManager.ExecuteQuery(
            db.toNativeLocator(),
            sql,
            ArrayList(fields.map { it.toNativeField() })
        ).toKotlinQueryResponse()

    /**
     * Uses the same conversion as executeQuery, but the native count goes through
     * toKotlinUpdateResponse, so a negative result comes back as null.
     */
    override fun executeUpdate(
        db: LegacyDatabaseManager.DatabaseLocator,
        sql: String,
        fields: List<LegacyDatabaseManager.Field>
    ): Int? =
        DjinniCSIDbManager.ExecuteUpdate(
            db.toNativeLocator(),
            sql,
            ArrayList(fields.map { it.toNativeField() })
        ).toKotlinUpdateResponse()
}
