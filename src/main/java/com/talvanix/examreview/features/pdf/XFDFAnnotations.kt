/*
 * Turns the legacy parser's reading of a full XFDF document into XFDFChanges, converting each
 * added, updated and deleted id string into a UUID. A parse failure becomes a Left message
 * instead. The companion does the reverse direction, wrapping annotation snippets into a complete
 * XFDF document.
 */
package com.talvanix.examreview.features.pdf

import com.talvanix.common.utils.extensions.left
import com.talvanix.common.utils.extensions.right
import com.talvanix.examreview.features.pdf.service.XFDFChanges
import com.talvanix.examreview.legacy.LegacyXFDFAnnotationsParser
import com.benasher44.uuid.uuidFrom

import it.czerwinski.kotlin.util.Either

class XFDFAnnotations(private val legacyXFDFAnnotationsParser: LegacyXFDFAnnotationsParser) {

    fun parseChanges(fullXml: String): Either<String, XFDFChanges> {
        // Local helper that copies a legacy uuid and xml pair into XFDFChanges.UuidAndXml, parsing
        // the uuid text on the way.
        fun LegacyXFDFAnnotationsParser.XFDFUuidAndXml.toUuidAndXml() = XFDFChanges.UuidAndXml(
            uuidFrom(uuid),
            xmlSnippet
        )

        val currentChanges = legacyXFDFAnnotationsParser.parseChanges(fullXml)

        // Only the success flag decides the branch. On failure the changes are never read, and any
        // detail is reduced to one fixed message.
        return if (currentChanges.success) {
            val changes = currentChanges.changes
            val newSnippets = changes.adds.map { it.toUuidAndXml() }
            val updateSnippets = changes.updates.map { it.toUuidAndXml() }
            // An id that is not a valid UUID string makes uuidFrom throw, so it does not turn into
            // a Left result.
            val deletedUuids = changes.deletes.map { uuidFrom(it) }

            XFDFChanges(newSnippets, updateSnippets, deletedUuids).right()
        } else {
            ("Failed to parse XFDF annotations").left()
        }
    }

    /**
     * Snippets are joined with newlines and inserted as given between the annots tags.
     */
    companion object {

        /**
         * The template is trimmed before the snippets go in, so the XML declaration stays at
         * column 0 whatever the snippets hold. An empty list renders an empty annots element.
         */
        fun renderFullXmlOfAnnotationSnippets(annotationsSnippets: List<String>) = """
            <?xml version="1.0" encoding="UTF-8" ?>
            <xfdf xmlns="http://ns.adobe.com/xfdf/" xml:space="preserve">
              <fields/>
              <annots>%s</annots>
            </xfdf>
        """.trimIndent().format(annotationsSnippets.joinToString("\n"))
    }
}
