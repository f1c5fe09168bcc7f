/*
 * Persists adaptive section practice test rows in one table on top of the shared state DAO base
 * class. The Cols enum gives the column names used by the create script, by row decoding and
 * encoding, and by the section lookup, so renaming a Cols value changes it in all of these.
 * getFromRow and toRow convert between the model and a record keyed by column name. They flatten
 * the unit id list into one text field and split it back. The section lookup is what the service
 * interface exposes to callers.
 */
package com.talvanix.examreview.features.adaptivesession

import com.talvanix.common.data.dao.AbstractStateDao
import com.talvanix.common.data.dao.QueryBuilderParams
import com.talvanix.common.data.entity.DbEnum
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.common.legacy.LegacyDatabaseManager.Field
import com.talvanix.common.legacy.LegacyDatabaseManager.RecordSet
import com.talvanix.examreview.features.adaptivesession.AdaptiveSectionPracticeTestDao.Cols.*
import com.talvanix.examreview.features.adaptivesession.model.AdaptiveSectionPracticeTestRow

class AdaptiveSectionPracticeTestDao(
    dbManager: LegacyDatabaseManager,
) : AbstractStateDao<AdaptiveSectionPracticeTestRow>(
    dbManager = dbManager,
    tableName = "spa_adaptive_section_pt",
    primaryKeyColumnNames = listOf(Id.dbValue),
), AdaptiveSectionPracticeTestServiceDao {

    /**
     * IF NOT EXISTS lets the script run on every start without error. session_uid is UNIQUE, so
     * each session has at most one row.
     */
    override fun getDatabaseInitializationScript(): String = """
        CREATE TABLE IF NOT EXISTS $tableName (
                         ${Id.dbValue} INTEGER PRIMARY KEY AUTOINCREMENT,
                 ${SessionUid.dbValue} INTEGER NOT NULL UNIQUE,
               ${SectionAltId.dbValue} TEXT    NOT NULL,
                 ${UnitAltIds.dbValue} TEXT    NOT NULL,
                    ${Variant.dbValue} TEXT    NOT NULL,
            ${OptionOrderSeed.dbValue} INTEGER NOT NULL,
                    ${Created.dbValue} INTEGER NOT NULL
        );
    """.trimMargin()

    /**
     * Every column is required: a missing column or null value throws through !!. Unit ids are
     * split on commas and trimmed, so "a, b" becomes ["a", "b"], while an empty stored string
     * gives [""].
     */
    override fun getFromRow(row: RecordSet.Row): AdaptiveSectionPracticeTestRow = AdaptiveSectionPracticeTestRow(
        id = row.valuesByColumn[Id.dbValue]!!.getInteger()!!.toInt(),
        sessionUid = row.valuesByColumn[SessionUid.dbValue]!!.getInteger()!!,
        sectionAltId = row.valuesByColumn[SectionAltId.dbValue]!!.getText()!!,
        unitAltIds = row.valuesByColumn[UnitAltIds.dbValue]!!.getText()!!.split(",").map { it.trim() },
        variant = row.valuesByColumn[Variant.dbValue]!!.getText()!!,
        optionOrderSeed = row.valuesByColumn[OptionOrderSeed.dbValue]!!.getInteger()!!.toInt(),
        created = row.valuesByColumn[Created.dbValue]!!.getInstant()!!,
    )

    /**
     * joinToString uses its default ", " separator, so ["a", "b"] is stored as "a, b", and the
     * trim in getFromRow drops the added spaces.
     */
    override fun toRow(value: AdaptiveSectionPracticeTestRow): RecordSet.Row = RecordSet.Row(
        mapOf(
            Id.dbValue to Field(value.id),
            SessionUid.dbValue to Field(value.sessionUid),
            SectionAltId.dbValue to Field(value.sectionAltId),
            UnitAltIds.dbValue to Field(value.unitAltIds.joinToString()),
            Variant.dbValue to Field(value.variant),
            OptionOrderSeed.dbValue to Field(value.optionOrderSeed),
            Created.dbValue to Field(value.created),
        ),
    )

    /**
     * Gives an empty-text default for unit_alt_id, a column name found neither in Cols nor in the
     * create script.
     */
    override fun getDeprecatedFieldDefaultValues(): Map<String, Field> = mapOf(
        "unit_alt_id" to Field(""),
    )

    /**
     * An empty collection returns at once without a query, because IN () is not valid SQL.
     * Otherwise ids ["A", "B"] build the clause section_alt_id IN ('A', 'B').
     */
    override fun findBySectionAltIds(
        sectionAltIds: Collection<String>,
    ): List<AdaptiveSectionPracticeTestRow> = if (sectionAltIds.isEmpty()) emptyList()
    else query(
        QueryBuilderParams(
            // Single quotes are doubled so ids stay SQL string literals
            where = "${SectionAltId.dbValue} IN (${sectionAltIds.map { "'${it.replace("'", "''")}'" }.joinToString()})",
        ),
    )

    /**
     * These are the stored column names. Variant maps to variant_name, not to variant.
     */
    enum class Cols(
        override val dbValue: String,
    ) : DbEnum {
        Id("id"),
        SessionUid("session_uid"),
        SectionAltId("section_alt_id"),
        UnitAltIds("unit_alt_ids"),
        Variant("variant_name"),
        OptionOrderSeed("option_order_seed"),
        Created("created"),
    }

}
