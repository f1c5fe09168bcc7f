/*
 * Adapts the native XFDF parser to LegacyXFDFAnnotationsParser as a stateless singleton, turning
 * the native result types into their Kotlin counterparts.
 */
package com.talvanix.examreview

import com.talvanix.core.DjinniCSIXfdf
import com.talvanix.core.DjinniCSIXfdfChange
import com.talvanix.examreview.legacy.LegacyXFDFAnnotationsParser

object NativeXFDFParser : LegacyXFDFAnnotationsParser {
    fun DjinniCSIXfdfChange.toKotlin(): LegacyXFDFAnnotationsParser.XFDFUuidAndXml {
        return LegacyXFDFAnnotationsParser.XFDFUuidAndXml(uuid, xmlSnippet)
    }

    /**
     * Adds and updates are converted item by item through toKotlin, deletes are passed through as
     * they are, and success is copied, so changes are built even when success is false.
     */
    override fun parseChanges(fullXml: String): LegacyXFDFAnnotationsParser.XFDFParseChangesResult {
        val djinniResult = DjinniCSIXfdf.ParseChanges(fullXml)
        val djinniChanges = djinniResult.changes

        val kotlinChanges = LegacyXFDFAnnotationsParser.XFDFChanges(
            adds = djinniChanges.adds.map { it.toKotlin() },
            updates = djinniChanges.updates.map { it.toKotlin() },
            deletes = djinniChanges.deletes,
        )

        return LegacyXFDFAnnotationsParser.XFDFParseChangesResult(
            success = djinniResult.success,
            changes = kotlinChanges,
        )
    }
}
