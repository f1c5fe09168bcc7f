/*
 * Defines a contract for splitting one full XFDF document into added, updated and deleted
 * annotations: adds and updates carry a uuid with its XML snippet, while deletes carry only uuids.
 */
package com.talvanix.examreview.legacy

interface LegacyXFDFAnnotationsParser {
    fun parseChanges(fullXml: String): XFDFParseChangesResult

    data class XFDFParseChangesResult(
        val success: Boolean,
        val changes: XFDFChanges,
    )

    data class XFDFChanges(
        val adds: List<XFDFUuidAndXml>,
        val updates: List<XFDFUuidAndXml>,
        val deletes: List<String>,
    )

    data class XFDFUuidAndXml(
        val uuid: String,
        val xmlSnippet: String,
    )
}
