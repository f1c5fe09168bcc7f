/*
 * Tests the app's Kotlin classes over NativeCore and NativeDatabaseManager: typed fields
 * round-tripping through the state database, bad SQL reported as null, the product hierarchy built
 * from the sample content, PDF annotations queued into the action queue, and XFDF parsing and
 * rendering. Every test except the XFDF parse test starts the app first, because it needs the
 * databases the start sets up. The tests share one state-database locator and two fixed UUIDs.
 */
package com.talvanix.examreview

import com.talvanix.AppTest
import com.talvanix.common.NativeDatabaseManager
import com.talvanix.common.actionstore.ActionStoreService
import com.talvanix.common.data.CoreDatabase
import com.talvanix.common.features.content.ContentManager
import com.talvanix.common.legacy.LegacyDatabaseManager.DatabaseLocator
import com.talvanix.common.legacy.LegacyDatabaseManager.DatabaseLocator.DatabaseLocatorType
import com.talvanix.common.legacy.LegacyDatabaseManager.Field
import com.talvanix.examreview.features.actionstore.CpaActionType
import com.talvanix.examreview.features.pdf.PdfAnnotationDao
import com.talvanix.examreview.features.pdf.PdfAnnotationService
import com.talvanix.examreview.features.pdf.XFDFAnnotations
import com.talvanix.examreview.features.producthierarchy.ProductHierarchyFactory
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.datetime.Instant
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.w3c.dom.Element

/** The app's classes over the native core (its stand-in): databases, content, action store, XFDF. */
class NativeCoreTest : AppTest() {
    private val state = DatabaseLocator(DatabaseLocatorType.Id, CoreDatabase.State.id)
    /**
     * Fixed UUIDs whose order is checked. Their low 64 bits become annotation ids: first gives 10.
     */
    private val first = UUID.fromString("00000000-0000-0000-0000-00000000000a")
    private val second = UUID.fromString("00000000-0000-0000-0000-00000000000b")

    /**
     * Wraps XFDF commands in a document root carrying the XFDF namespace.
     */
    private fun xfdf(commands: String) = """<?xml version="1.0" encoding="UTF-8"?><xfdf xmlns="http://ns.adobe.com/xfdf/">$commands</xfdf>"""

    @Test
    fun databaseManagerRoundTripsTypedFieldsAndGivesNullForFailingSql() {
        startApp()
        val db = NativeDatabaseManager
        // executeUpdate returns non-null on success, DDL included.
        assertNotNull(db.executeUpdate(state, "CREATE TABLE typed(i INTEGER, r REAL, t TEXT, b BLOB, n TEXT)"))
        // One field of each type: a negative long, a real, non-ASCII text, bytes including -1, and
        // a typed null.
        val fields = listOf(Field(-7L), Field(2.5), Field("tëxt"), Field(byteArrayOf(0, 1, -1)), Field(null as String?))
        // The result is the number of changed rows: 1 for one insert.
        assertEquals(1, db.executeUpdate(state, "INSERT INTO typed VALUES (?, ?, ?, ?, ?)", fields))

        // The Int field -7 matches the stored integer -7.
        val records = db.executeQuery(state, "SELECT * FROM typed WHERE i = ?", listOf(Field(-7)))!!
        // Columns come back in table order.
        assertEquals(listOf("i", "r", "t", "b", "n"), records.cols)
        val row = records.rows.single().valuesByColumn
        assertEquals(-7L, row.getValue("i").getInteger())
        assertEquals(2.5, row.getValue("r").getReal()!!, 0.0)
        assertEquals("tëxt", row.getValue("t").getText())
        assertArrayEquals(byteArrayOf(0, 1, -1), row.getValue("b").getBinary())
        // SQL NULL comes back as a Null-typed field.
        assertEquals(Field.FieldType.Null, row.getValue("n").type)

        // Bad SQL gives null instead of throwing, both for a missing table and for more bound
        // values than placeholders.
        assertNull(db.executeQuery(state, "SELECT * FROM no_such_table"))
        assertNull(db.executeUpdate(state, "INSERT INTO typed(i) VALUES (?, ?)", listOf(Field(1), Field(2))))
    }

    @Test
    fun productHierarchyFactoryLoadsTheSampleContentAfterTheStart() {
        startApp()
        // Built after the start, which installs the sample content. The !! fails the test if get()
        // returns null.
        val ph = ProductHierarchyFactory(NativeDatabaseManager, ContentManager(NativeCore())).get()!!

        assertEquals("2026.12.1", ph.contentVersion)
        assertEquals(listOf("P1", "P2"), ph.sections.map { it.altId })
        val unit = ph.getUnitById(11)
        assertEquals(1101, unit.unitedEbook?.ebookNumber)
        assertEquals(listOf(111, 112), unit.modules.map { it.id })
        assertEquals("sample-video-301", ph.getModuleById(111).videos.single().video.jwt)
        // Simulation task 401 has two tabs and links back to module 112 as its homework module.
        val homeworkTask = ph.getSimulationTaskById(401)
        assertEquals(listOf(4011, 4012), homeworkTask.tabs.map { it.id })
        assertEquals(112, homeworkTask.homeworkModule?.id)
        // The lazily read tables: sim exams, questions, essays.
        assertEquals(listOf(402), ph.simExams.single().allSimTasks.map { it.id })
        // Questions and essays are maps keyed by id.
        assertEquals(setOf(801, 802), ph.questionById.keys)
        assertEquals(setOf(701, 702), ph.essayById.keys)
    }

    @Test
    fun pdfAnnotationServiceQueuesChangesAndReadsThemBack() {
        startApp()
        // queueAnnotationsUpdate parses the XFDF, stores the annotations through the DAO and
        // queues an action in the action store.
        val service = PdfAnnotationService(
            ActionStoreService(NativeCore()),
            PdfAnnotationDao(NativeDatabaseManager),
            XFDFAnnotations(NativeXFDFParser)
        )
        // Whole seconds, so the queued created value compares exactly in epoch seconds.
        val created = Instant.fromEpochMilliseconds(1_700_000_000_000)

        // Valid XFDF gives true. The truncated document fails to parse and gives false, and the
        // single() checks below show nothing of it was stored or queued.
        assertTrue(service.queueAnnotationsUpdate("unit_a", xfdf("""<add><square name="$first" page="0"/></add>"""), created))
        assertFalse(service.queueAnnotationsUpdate("unit_a", xfdf("<add><square"), created))

        val annotation = service.getAnnotations("unit_a").single()
        // annotId is the UUID's least significant 64 bits: 10 for first.
        assertEquals(first.leastSignificantBits, annotation.annotId)
        // The stored value is the annotation's own element snippet.
        assertTrue(annotation.value.startsWith("<square"))
        assertTrue(service.getAnnotations("unit_b").isEmpty())
        // Only the parsed document was queued, with its creation time (epoch seconds).
        val queued = NativeDatabaseManager.executeQuery(state, "SELECT action, str_key, created FROM cpa_action_queue")!!
        val action = queued.rows.single().valuesByColumn
        // The queue row holds PDF_ANNOT's value as action, the unit in str_key, and created in
        // seconds: 1_700_000_000_000 ms becomes 1_700_000_000.
        assertEquals(CpaActionType.PDF_ANNOT.value.toLong(), action.getValue("action").getInteger())
        assertEquals("unit_a", action.getValue("str_key").getText())
        assertEquals(created.epochSeconds, action.getValue("created").getInteger())
    }

    @Test
    fun xfdfAnnotationsParseAddsUpdatesAndDeletesAndRefuseMalformedXml() {
        val annotations = XFDFAnnotations(NativeXFDFParser)
        val deleted = UUID.randomUUID()
        val changes = annotations.parseChanges(xfdf(
            """<add><square name="$first" page="0"/><text name="$second" page="1"><contents>a note</contents></text></add>""" +
                """<modify><square name="$first" page="2"/></modify><delete><id>$deleted</id></delete>"""
        )).get()

        // Adds keep document order, modify entries become updates, and a delete yields the UUID
        // read from its id element.
        assertEquals(listOf(first, second), changes.adds.map { it.id })
        assertEquals(listOf(first), changes.updates.map { it.id })
        assertEquals(listOf(deleted), changes.deletes)
        // Malformed XML gives a left result instead of throwing.
        assertTrue(annotations.parseChanges(xfdf("<add><square name=")).isLeft)

        // The snippets, rendered back as one document, parse with their content.
        val document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(XFDFAnnotations.renderFullXmlOfAnnotationSnippets(changes.adds.map { it.xmlSnippet }).byteInputStream())
        val annots = document.getElementsByTagNameNS("http://ns.adobe.com/xfdf/", "annots").item(0) as Element
        // Only element children are kept, so whitespace text nodes don't shift the order of names.
        val names = (0 until annots.childNodes.length).mapNotNull { (annots.childNodes.item(it) as? Element)?.getAttribute("name") }
        assertEquals(listOf(first.toString(), second.toString()), names)
        // The text annotation's contents is the only text under annots.
        assertEquals("a note", annots.textContent.trim())
    }
}
