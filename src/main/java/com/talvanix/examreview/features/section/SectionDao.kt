/*
 * Reads rows from the section table of the main content database and turns each one into a
 * SectionRow by column name.
 */
package com.talvanix.examreview.features.section

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.common.legacy.LegacyDatabaseManager.RecordSet
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.section.model.SectionRow

class SectionDao(dbManager: LegacyDatabaseManager) :
    AbstractContentDao<SectionRow>(dbManager, ContentDatabase.MAIN.filename, "section") {

    /**
     * Id, alt id, title, menu order and abbrev throw if their column is missing or null; content
     * summary may be null, ebook id stays null when its value is, and variant name is trimmed of
     * surrounding whitespace.
     */
    override fun getFromRow(row: RecordSet.Row) = SectionRow(
        id = row.valuesByColumn["id"]?.getInteger()!!.toInt(),
        altId = row.valuesByColumn["alt_id"]?.getText()!!,
        title = row.valuesByColumn["title"]?.getText()!!,
        menuOrder = row.valuesByColumn["menu_order"]?.getInteger()!!.toInt(),
        variantExpirationDate = row.valuesByColumn["variant_expiration_date"]!!.getLocalDate(),
        contentSummary = row.valuesByColumn["content_summary"]?.getText(),
        abbrev = row.valuesByColumn["abbrev"]!!.getText()!!,
        variantName = row.valuesByColumn["variant_name"]!!.getText("")!!.trim(),
        aicpaEbookId = row.valuesByColumn["aicpa_ebook_id"]!!.getInteger()?.toInt()
    )

}
