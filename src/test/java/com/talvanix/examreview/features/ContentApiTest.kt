/*
 * Drives the content endpoints of the app's local server and checks their redirects, annotation
 * storage, version switching, access rules and demo filtering against the content present after
 * startApp. Most tests issue requests through http. Two build ProductHierarchyFactory,
 * ProductProperties and the filter and access services directly over NativeDatabaseManager. The
 * redirect helper asserts a 302 and hands back the single Location header. The version test edits
 * the content and state databases itself and initialises the core again, so its result depends on
 * the order of InitializeCpa, the main looper idling and the next request.
 */
package com.talvanix.examreview.features

import com.talvanix.AppTest
import com.talvanix.android.BeckerResourceHelper
import com.talvanix.android.ContentManagerProxy
import com.talvanix.android.services.AndroidThreadLauncher
import com.talvanix.common.NativeDatabaseManager
import com.talvanix.common.app.settings.AppSettingProvider
import com.talvanix.common.data.CoreDatabase
import com.talvanix.common.features.content.ContentManager
import com.talvanix.common.legacy.LegacyCore
import com.talvanix.common.legacy.LegacyDatabaseManager.DatabaseLocator
import com.talvanix.common.legacy.LegacyDatabaseManager.DatabaseLocator.DatabaseLocatorType
import com.talvanix.common.legacy.LegacyDatabaseManager.Field
import com.talvanix.core.DjinniCSICoreInitParams
import com.talvanix.core.DjinniCSICpa
import com.talvanix.core.DjinniCSIPlatform
import com.talvanix.examreview.NativeCore
import com.talvanix.examreview.features.authentication.AuthenticatedAccessControlService
import com.talvanix.examreview.features.authentication.service.Student
import com.talvanix.examreview.features.common.ERProduct
import com.talvanix.examreview.features.common.ProductProperties
import com.talvanix.examreview.features.license.service.ActivationCode
import com.talvanix.examreview.features.license.service.UserLicense
import com.talvanix.examreview.features.pdf.controller.ChangePdfAnnotationsRequest
import com.talvanix.examreview.features.producthierarchy.ProductHierarchyFactory
import com.talvanix.examreview.features.producthierarchy.filter.UserContentFilterFactory
import java.io.File
import java.util.Base64
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.w3c.dom.Element

/** Jobs 19-23: the content API on the native core stand-in's sample content, through the local server. */
class ContentApiTest : AppTest() {
    /**
     * Uses the path as the assertion message, so a wrong status names the request. single() fails
     * unless the Location header holds exactly one value; a missing header gives null.
     */
    private fun redirect(path: String): String? =
        http("GET", path).let { assertEquals(path, 302, it.status); it.headers["Location"]?.single() }

    @Test
    fun pdfBinaryRedirectsByNamePrefix() {
        startApp()
        // The part before the first underscore chooses the target: simexhi_4011 goes to simulation
        // exhibit 4011, unit_digTxtbks_11 carries the type first and the unit id 11 last,
        // essay_701 goes to that essay's scenario PDF, and prod_studyPlan goes to the product
        // PDF's stored file URL.
        assertEquals("/api/simulation/exhibit/4011/pdf", redirect("/api/pdfs/simexhi_4011/binary"))
        assertEquals("/api/units/11/pdfs/digTxtbks", redirect("/api/pdfs/unit_digTxtbks_11/binary"))
        assertEquals("/api/essays/701/scenarioPdf", redirect("/api/pdfs/essay_701/binary"))
        assertEquals(STUDY_PLAN_URL, redirect("/api/pdfs/prod_studyPlan/binary"))
        // A known prefix with a non-numeric id is a 400, while a well-formed id with no content
        // behind it, essay 999, is a 404.
        assertEquals(400, http("GET", "/api/pdfs/simexhi_x/binary").status)
        assertEquals(404, http("GET", "/api/pdfs/essay_999/binary").status)
    }

    @Test
    fun annotationsPostedAsXfdfCommandsComeBackAsOneDocument() {
        startApp()
        val path = "/api/pdfs/unit_digTxtbks_11/annots"
        // Random names keep these annotations from matching any others in the store. The first is
        // added and then modified; the second is added and then deleted.
        val (kept, deleted) = List(2) { UUID.randomUUID().toString() }
        // Wraps each fragment in its own namespaced xfdf root and sends all of them as the
        // commands of one request; only the status is returned.
        fun post(vararg xfdf: String) = http("POST", path, Json.encodeToString(
            ChangePdfAnnotationsRequest(xfdf.map { ChangePdfAnnotationsRequest.Command("<xfdf xmlns=\"$XFDF\">$it</xfdf>") })
        )).status

        // One command adds both annotations; 204 means the change was accepted with no body.
        assertEquals(204, post("""<add><square name="$kept" rect="1,1,2,2"/><text name="$deleted"/></add>"""))
        // Two commands in one request, applied in order: the square gets a new rect, then the text
        // annotation is removed by its name.
        assertEquals(204, post("""<modify><square name="$kept" rect="3,3,4,4"/></modify>""", "<delete><id>$deleted</id></delete>"))

        // The GET answers with a JSON object whose xfdf field holds all stored annotations as one
        // XML string.
        val xfdf = Json.parseToJsonElement(http("GET", path).body).jsonObject.getValue("xfdf").jsonPrimitive.content
        // Namespace awareness is needed for getElementsByTagNameNS to match annots in the XFDF
        // namespace.
        val annots = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(xfdf.byteInputStream()).getElementsByTagNameNS(XFDF, "annots").item(0) as Element
        // The safe cast drops non-element children such as whitespace text between annotations.
        val remaining = (0 until annots.childNodes.length).mapNotNull { annots.childNodes.item(it) as? Element }
        // Exactly one annotation remains: the kept square, with the rect from the modify command.
        // This shows that modify replaced the square rather than adding a second one, and that
        // delete removed the text.
        assertEquals(listOf(kept to "3,3,4,4"), remaining.map { it.getAttribute("name") to it.getAttribute("rect") })
    }

    /** Job 22, and job 19's reload: content installed under a new version, then the core restarted on it. */
    @Test
    fun productPdfsFollowTheActiveContentVersion() {
        startApp()
        assertEquals(STUDY_PLAN_URL, redirect("/api/productPdfs/studyPlan"))
        // An unknown product PDF type is a 404, not a redirect.
        assertEquals(404, http("GET", "/api/productPdfs/noSuchType").status)

        val stateDirectory = File(activity.filesDir, "state")
        // Copies the installed content tree under the new version's name, so the new version
        // starts with the same databases and only the edited row differs.
        File(stateDirectory, "content/2026.12.1").copyRecursively(File(stateDirectory, "content/$NEW_VERSION"))
        val db = NativeDatabaseManager
        // A Path locator opens the copied main database by its file.
        val newMain = DatabaseLocator(DatabaseLocatorType.Path, 0, File(stateDirectory, "content/$NEW_VERSION/main.db").path)
        // Exactly one product_pdf row has type studyPlan, so the update count must be 1.
        assertEquals(1, db.executeUpdate(newMain, "UPDATE product_pdf SET file_url = ? WHERE type = ?", listOf(Field(NEW_URL), Field("studyPlan"))))
        val state = DatabaseLocator(DatabaseLocatorType.Id, CoreDatabase.State.id)
        // Every content row is deactivated before the insert, so afterwards only the new version
        // is marked active.
        db.executeUpdate(state, "UPDATE cpa_content SET active = 0")
        db.executeUpdate(state, "INSERT INTO cpa_content(version, environment, active) VALUES (?, ?, 1)", listOf(Field(NEW_VERSION), Field("prod")))
        // Initialises the core again over the same state directory, where cpa_content now names
        // the new version as the active one.
        DjinniCSICpa.InitializeCpa(
            DjinniCSICoreInitParams(
                BeckerResourceHelper.getResourceDatabaseDirectory(activity).path, stateDirectory.path,
                "1.0", "test", "", "", 0, 0, 0, DjinniCSIPlatform.ANDROIDPHONE, "", "", 0
            ),
            null, AndroidThreadLauncher, null, null, null, null, ContentManagerProxy()
        )
        // The old URL is still served at this point, because the switch only takes effect once the
        // success notification is handled on the main looper.
        assertEquals(STUDY_PLAN_URL, redirect("/api/productPdfs/studyPlan"))
        idleMainLooper() // InitializationSucceed reaches the running core
        assertEquals(NEW_URL, redirect("/api/productPdfs/studyPlan"))
    }

    @Test
    fun markingASimulationTaskNeedsAnActivatedStudent() {
        startApp()
        // Without an activated student the request is refused with 401.
        assertEquals(401, http("PUT", "/api/simulation/task/401/marked").status)
    }

    @Test
    fun demoStudentsGetTheFirstUnitOfEachSection() {
        startApp()
        // Builds the services over the same database the server uses, bypassing HTTP.
        val hierarchy = ProductHierarchyFactory(NativeDatabaseManager, ContentManager(NativeCore()))
        val properties = ProductProperties(AppSettingProvider(NativeDatabaseManager))
        val filters = UserContentFilterFactory(hierarchy, properties)

        // The !! fails the test if no demo filter is produced.
        val demo = filters.ofContentForDemoStudent()!!
        // The demo gets the first unit of each section, 11 and 21, with those units' modules, the
        // simulation task 401 and the essay 701, and no simulation exams.
        assertEquals(setOf(11, 21), demo.unitIds)
        assertEquals(setOf(111, 112, 211), demo.moduleIds)
        assertEquals(setOf(401), demo.simulationTaskIds)
        assertEquals(setOf(701), demo.essayIds)
        assertEquals(emptySet<Int>(), demo.simExamIds)

        // A demo student licensed for P1 only: its first unit, not the second, not P2's.
        val student = Student(activationCode(), UserLicense(properties.buildActiveLicensePartsFromAltIds(listOf("P1")), isDemo = true))
        val access = AuthenticatedAccessControlService(hierarchy, filters)
        // Only unit 11 is accessible: 12 is P1's second unit and 21 belongs to P2, which this
        // licence lacks.
        assertEquals(listOf(true, false, false), listOf(11, 12, 21).map { access.hasUnitAccess(student, it) })
    }

    /** A code decoded behind the licence check: this test's own core passes it, the app's never does. */
    private fun activationCode(): ActivationCode {
        // Delegates every LegacyCore call to NativeCore except validateActivation, which accepts
        // any code.
        val core = object : LegacyCore by NativeCore() {
            override fun validateActivation(activationCode: String) = true
        }
        // A newline-separated key=value payload; productId comes from ERProduct.Cma so it matches
        // the product passed to decode.
        val code = "studentId=1\nstudentToken=token\nusername=demo\nfirstName=Demo\nlastName=Student\n" +
            "productId=${ERProduct.Cma.bimId}\nmachineId=1\nactivationDateTime=2026-12-01T00:00:00Z"
        // A 64-byte prefix precedes the payload before Base64 encoding, and get() takes the
        // decoded code out of the result.
        return ActivationCode.decode(core, ERProduct.Cma, Base64.getEncoder().encodeToString(ByteArray(64) + code.toByteArray())).get()
    }

    companion object {
        /**
         * Used both to build the posted fragments and to look up annots in the returned document.
         */
        const val XFDF = "http://ns.adobe.com/xfdf/"
        /**
         * The file_url of the studyPlan row in the installed content's product_pdf table.
         */
        const val STUDY_PLAN_URL = "http://127.0.0.1/content/pdf/study-plan.pdf"
        /**
         * The content version the copied tree is installed under and then activated.
         */
        const val NEW_VERSION = "2026.12.2"
        /**
         * Written only into the copy, so seeing it proves the core switched to the new version.
         */
        const val NEW_URL = "http://127.0.0.1/content/pdf/study-plan-2.pdf"
    }
}
