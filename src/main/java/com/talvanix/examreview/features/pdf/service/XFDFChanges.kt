/*
 * Groups XFDF edits into added and updated UUID-tagged XML snippets and deleted UUIDs.
 */
package com.talvanix.examreview.features.pdf.service

import java.util.UUID

data class XFDFChanges(
    val adds : List<UuidAndXml>,
    val updates : List<UuidAndXml>,
    val deletes : List<UUID>
) {
    data class UuidAndXml(val id : UUID, val xmlSnippet : String)
}
