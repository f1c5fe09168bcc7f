/*
 * Turns an XFDF change document for one PDF into per-annotation actions and hands them to the
 * action store. XFDFAnnotations parses the XML. Adds and updates become actions that carry their
 * XML snippet, deletes become actions with a null value, and all of them share the caller's
 * created time.
 */
package com.talvanix.examreview.features.pdf

import com.talvanix.common.actionstore.ActionStoreService
import com.talvanix.common.annotations.Service
import com.talvanix.common.utils.logger
import com.talvanix.examreview.features.pdf.actionstore.PdfAnnotAction
import com.talvanix.examreview.features.pdf.model.PdfAnnotationRow
import com.talvanix.examreview.features.pdf.service.XFDFChanges

import it.czerwinski.kotlin.util.Left
import it.czerwinski.kotlin.util.Right

import kotlinx.datetime.Instant

@Service
class PdfAnnotationService(
    private val actionStoreService: ActionStoreService,
    private val pdfAnnotationDao: PdfAnnotationDao,
    private val xfdfAnnotationsService: XFDFAnnotations
) {

    fun getAnnotations(pdfName: String): List<PdfAnnotationRow> = pdfAnnotationDao.findByPdfName(pdfName)

    /**
     * Returns false and queues nothing when parsing yields Left. Otherwise it returns true after
     * handing over the actions.
     */
    fun queueAnnotationsUpdate(pdfName: String, xmlChanges: String, created: Instant): Boolean {
        val changes = xfdfAnnotationsService.parseChanges(xmlChanges).let {
            when(it) {
                is Left<String> -> {
                    logger.i { "Invalid XFDF changes document" }
                    return false
                }
                is Right<XFDFChanges> -> it.value
            }
        }
        // Annotations are keyed by the least significant bits of their UUID
        val actions = buildList {
            // Actions are built in the order adds, updates, deletes, and all of them are passed in
            // a single call.
            addAll(changes.adds.map { PdfAnnotAction(it.id.leastSignificantBits, pdfName, it.xmlSnippet, created) })
            addAll(changes.updates.map { PdfAnnotAction(it.id.leastSignificantBits, pdfName, it.xmlSnippet, created) })
            // Deletes pass null where adds and updates pass their snippet.
            addAll(changes.deletes.map { PdfAnnotAction(it.leastSignificantBits, pdfName, null, created) })
        }

        actionStoreService.addToLocalQueueAndExecuteActions(actions)

        return true
    }
}
