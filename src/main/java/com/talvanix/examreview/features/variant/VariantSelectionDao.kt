/*
 * Stores the variant name chosen for each alt id in one table and reads the choices back as a map.
 * The base state DAO uses getFromRow and toRow to convert rows to VariantSelectionRow values and
 * back.
 */
package com.talvanix.examreview.features.variant

import com.talvanix.common.data.dao.AbstractStateDao
import com.talvanix.common.data.entity.DbEnum
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.features.variant.model.VariantSelectionRow

/**
 * The key is the column pair, so one alt id may hold several variant names.
 */
class VariantSelectionDao(
    dbManager: LegacyDatabaseManager,
) : AbstractStateDao<VariantSelectionRow>(
    dbManager = dbManager,
    tableName = "section_variant_v2",
    primaryKeyColumnNames = listOf(Cols.AltId.dbValue, Cols.VariantName.dbValue)
) {

    enum class Cols(override val dbValue: String) : DbEnum {
        AltId("alt_id"),
        VariantName("variant_name")
    }

    /**
     * IF NOT EXISTS lets the script run again on an existing table.
     */
    override fun getDatabaseInitializationScript(): String =
        """
            CREATE TABLE IF NOT EXISTS $tableName (
                       ${Cols.AltId.dbValue} TEXT NOT NULL,
                 ${Cols.VariantName.dbValue} TEXT NOT NULL,
                 PRIMARY KEY(${Cols.AltId.dbValue}, ${Cols.VariantName.dbValue}) 
            );
        """.trimMargin()

    /**
     * Throws if either column is missing or has null text.
     */
    override fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row) =
        VariantSelectionRow(
            altId = row.valuesByColumn[Cols.AltId.dbValue]!!.getText()!!,
            variantName = row.valuesByColumn[Cols.VariantName.dbValue]!!.getText()!!,
        )

    override fun toRow(value: VariantSelectionRow) =
        LegacyDatabaseManager.RecordSet.Row(
            mapOf<String, LegacyDatabaseManager.Field>(
                Cols.AltId.dbValue to LegacyDatabaseManager.Field(value.altId),
                Cols.VariantName.dbValue to LegacyDatabaseManager.Field(value.variantName)
            )
        )

    /**
     * If an alt id has several rows, the last one from getAll wins; for example, rows (a,x) and
     * (a,y) map a to y.
     */
    fun loadSectionVariantNameByAltId(): Map<String, String> = getAll().associate { it.altId to it.variantName }

}
