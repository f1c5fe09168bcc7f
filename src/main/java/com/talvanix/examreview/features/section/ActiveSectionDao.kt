/*
 * Stores the active section's alt id in a one-column state table, mapping rows to and from
 * ActiveSectionRow through the Cols names.
 */
package com.talvanix.examreview.features.section

import com.talvanix.common.data.dao.AbstractStateDao
import com.talvanix.common.data.entity.DbEnum
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.common.legacy.LegacyDatabaseManager.Field
import com.talvanix.common.legacy.LegacyDatabaseManager.RecordSet
import com.talvanix.examreview.features.section.model.ActiveSectionRow

class ActiveSectionDao(dbManager: LegacyDatabaseManager) :
    AbstractStateDao<ActiveSectionRow>(
        dbManager,
        "spa_active_section",
        listOf(Cols.SectionAltId.dbValue)
    ) {
    /**
     * IF NOT EXISTS lets the script run again on an existing table without error.
     */
    override fun getDatabaseInitializationScript() = """
            CREATE TABLE IF NOT EXISTS ${this.tableName} (
                 ${Cols.SectionAltId.dbValue} TEXT NOT NULL
            );
        """.trimMargin()

    /**
     * Both non-null assertions throw if the column is absent or holds null.
     */
    override fun getFromRow(row: RecordSet.Row) = ActiveSectionRow(
        sectionAltId = row.valuesByColumn[Cols.SectionAltId.dbValue]!!.getText()!!
    )

    override fun toRow(value: ActiveSectionRow) = RecordSet.Row(
        mapOf(
            Cols.SectionAltId.dbValue to Field(value.sectionAltId)
        )
    )


    /**
     * Its dbValue names the column in the script and both mappings.
     */
    enum class Cols(override val dbValue: String): DbEnum {
        SectionAltId("section_alt_id");
    }
}
