/*
 * Represents one pdf annotation change as an action-store record. annotId, pdfName and payload map
 * onto the generic integer key, string key and payload fields. The companion rebuilds the record
 * from a stored action.
 */
package com.talvanix.examreview.features.pdf.actionstore

import com.talvanix.common.actionstore.ExecutionAction
import com.talvanix.common.actionstore.ExecutionActionWrapper
import com.talvanix.examreview.features.actionstore.CpaActionType

import kotlinx.datetime.Instant

data class PdfAnnotAction(
    val annotId: Long,
    val pdfName: String,
    val payload: String?,
    override val created: Instant
) : ExecutionAction {

    override val actionType = CpaActionType.PDF_ANNOT.value

    override val fields = ExecutionAction.Fields(
        annotId,
        pdfName,
        payload.orEmpty()
    )

    companion object : ExecutionActionWrapper<PdfAnnotAction>() {

        override fun doWrap(action: ExecutionAction) =
            PdfAnnotAction(
                action.fields.intKey,
                action.fields.strKey,
                action.fields.payload.takeUnless { isPayloadEmpty(it) },
                action.created
            )
    }

}
