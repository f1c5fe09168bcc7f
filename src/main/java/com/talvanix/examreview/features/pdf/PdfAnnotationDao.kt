/*
 * Maps PDF annotation records to the spa_pdf_annotation table through AbstractStateDao. The
 * creation script defines the table, getFromRow and toRow convert between PdfAnnotationRow and
 * LegacyDatabaseManager rows using the Cols column names, and findByPdfName selects the
 * annotations stored for one PDF name.
 */
package com.talvanix.examreview.features.pdf

import com.talvanix.common.data.dao.AbstractStateDao
import com.talvanix.common.data.dao.QueryBuilderParams
import com.talvanix.common.data.entity.DbEnum
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.features.pdf.model.PdfAnnotationRow

/**
 * The key column list passed to the base class matches the table's composite primary key, so there
 * is one row for each pair of pdf name and annotation id.
 */
class PdfAnnotationDao(dbManager: LegacyDatabaseManager) :
    AbstractStateDao<PdfAnnotationRow>(
        dbManager,
        "spa_pdf_annotation",
        listOf(Cols.PdfName.dbValue, Cols.AnnotationId.dbValue)
    ) {

    enum class Cols(override val dbValue: String): DbEnum {
        PdfName("pdf_name"),
        AnnotationId("annot_id"),
        Value("value")
    }

    override fun getDatabaseInitializationScript(): String =
        """
            CREATE TABLE IF NOT EXISTS $tableName (
                     ${Cols.PdfName.dbValue} TEXT    NOT NULL,
                ${Cols.AnnotationId.dbValue} INTEGER NOT NULL,
                       ${Cols.Value.dbValue} TEXT    NOT NULL,
                PRIMARY KEY(${Cols.PdfName.dbValue}, ${Cols.AnnotationId.dbValue})
            );
        """.trimMargin()

    /**
     * Each !! throws if a column is absent or holds null. The NOT NULL schema keeps stored rows
     * free of nulls.
     */
    override fun getFromRow(row: LegacyDatabaseManager.RecordSet.Row): PdfAnnotationRow = PdfAnnotationRow(
        pdfName = row.valuesByColumn[Cols.PdfName.dbValue]!!.getText()!!,
        annotId = row.valuesByColumn[Cols.AnnotationId.dbValue]!!.getInteger()!!,
        value = row.valuesByColumn[Cols.Value.dbValue]!!.getText()!!
    )

    override fun toRow(value: PdfAnnotationRow): LegacyDatabaseManager.RecordSet.Row =
        LegacyDatabaseManager.RecordSet.Row(
            mapOf(
                Cols.PdfName.dbValue to LegacyDatabaseManager.Field(value.pdfName),
                Cols.AnnotationId.dbValue to LegacyDatabaseManager.Field(value.annotId),
                Cols.Value.dbValue to LegacyDatabaseManager.Field(value.value)
            )
        )

    /**
     * The name is bound as a parameter rather than spliced into the SQL, and it must equal the
     * stored pdf_name exactly.
     */
    fun findByPdfName(versionedPdfName: String): List<PdfAnnotationRow> = query(
        QueryBuilderParams(
            "${Cols.PdfName.dbValue} = ?",
            listOf(LegacyDatabaseManager.Field(versionedPdfName))
        )
    )

}
