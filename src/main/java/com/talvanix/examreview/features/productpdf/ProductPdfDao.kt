/*
 * Maps rows of the product_pdf table in the main content database into ProductPdfRow values.
 */
package com.talvanix.examreview.features.productpdf

import com.talvanix.common.data.dao.AbstractContentDao
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.common.legacy.LegacyDatabaseManager.RecordSet
import com.talvanix.examreview.data.ContentDatabase
import com.talvanix.examreview.features.productpdf.model.ProductPdfRow

class ProductPdfDao(
    dbManager: LegacyDatabaseManager,
) : AbstractContentDao<ProductPdfRow>(dbManager, ContentDatabase.MAIN.filename, "product_pdf") {

    /**
     * pdf_id and type must be present and non-null or the !! calls throw; file_url is read with an
     * empty default.
     */
    override fun getFromRow(row: RecordSet.Row) = ProductPdfRow(
        pdfId = row.valuesByColumn["pdf_id"]!!.getInteger()!!.toInt(),
        type = row.valuesByColumn["type"]!!.getText()!!,
        fileUrl = row.valuesByColumn["file_url"]!!.getText("")!!,
    )
}
