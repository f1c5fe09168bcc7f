/*
 * Reads rows of the "unit" table from the main content database into UnitRow objects, with the
 * base DAO supplying the table and database wiring.
 */
package com.talvanix.examreview.features.unit

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.unit.model.UnitRow

class UnitDao(
    dbManager: LegacyDatabaseManager,
)  : AbstractContentDao<UnitRow>(
    dbManager = dbManager,
    databaseFilename = ContentDatabase.MAIN.filename,
    tableName = "unit",
) {
    override fun getFromRow(
        row: LegacyDatabaseManager.RecordSet.Row
    ): UnitRow {
        // Columns read with "!!" on the value must be present and non-null, or mapping throws. The
        // ebook, PDF and Panopto ids use "?." and may be null. printable_flashcards_pdf_id also
        // applies "?." to the column lookup, so a table lacking that column still maps, with a
        // null value.
        return UnitRow(
            id = row.valuesByColumn["id"]!!.getInteger()!!.toInt(),
            sectionId = row.valuesByColumn["section_id"]!!.getInteger()!!.toInt(),
            altId = row.valuesByColumn["alt_id"]!!.getText()!!,
            displayName = row.valuesByColumn["display_name"]!!.getText()!!,
            title = row.valuesByColumn["title"]!!.getText()!!,
            isFinalReview = row.valuesByColumn["is_final_review"]!!.getBoolean(false)!!,
            weight = row.valuesByColumn["weight"]!!.getInteger()!!.toInt(),
            unitedEbookId = row.valuesByColumn["united_ebook_id"]!!.getInteger()?.toInt(),
            outlinesEbookId = row.valuesByColumn["outlines_ebook_id"]!!.getInteger()?.toInt(),
            taxFormsEbookId = row.valuesByColumn["tax_forms_ebook_id"]!!.getInteger()?.toInt(),
            taxFormsPanoptoFolderId = row.valuesByColumn["tax_forms_panopto_folder_id"]!!.getText(),
            menuOrder = row.valuesByColumn["menu_order"]!!.getInteger()!!.toInt(),
            digitalTextbookPdfId = row.valuesByColumn["digital_textbook_pdf_id"]!!.getInteger()?.toInt(),
            teachingSlidesPdfId = row.valuesByColumn["teaching_slides_pdf_id"]!!.getInteger()?.toInt(),
            printableFlashcardsPdfId = row.valuesByColumn["printable_flashcards_pdf_id"]?.getInteger()?.toInt(),
        )
    }
}
