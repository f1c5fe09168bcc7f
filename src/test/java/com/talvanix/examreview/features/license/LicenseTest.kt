/*
 * Checks how activation codes become licences, both through /api/license and by calling
 * LicenseService directly. Codes are built by activationCode from pairs of a licence part id and a
 * range of days from days(). Here current spans zero, expired lies wholly below it and notStarted
 * wholly above it. The helpers activation and error run getUserActivationByStudent over a fresh
 * student row. They default to AcceptingCore, so the outcome rests on the code's parts unless a
 * test passes NativeCore.
 */
package com.talvanix.examreview.features.license

import com.talvanix.AppTest
import com.talvanix.common.NativeDatabaseManager
import com.talvanix.common.app.settings.AppSettingProvider
import com.talvanix.common.legacy.LegacyCore
import com.talvanix.examreview.AcceptingCore
import com.talvanix.examreview.NativeCore
import com.talvanix.examreview.activationCode
import com.talvanix.examreview.days
import com.talvanix.examreview.features.authentication.model.StudentRow
import com.talvanix.examreview.features.common.ProductProperties
import com.talvanix.examreview.features.license.controller.LicenseResponse
import com.talvanix.examreview.features.license.service.ProductAccessError
import com.talvanix.examreview.startActivated
import it.czerwinski.kotlin.util.Left
import java.util.Base64
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenseTest : AppTest() {
    private val current = days(-30..300)
    private val expired = days(-400..-1)
    private val notStarted = days(10..400)

    /**
     * Builds a LicenseService over the stored app settings and the given core, and resolves the
     * activation for a student row with id 1 holding the code, created now.
     */
    private fun activation(code: String, core: LegacyCore = AcceptingCore()) =
        LicenseService(ProductProperties(AppSettingProvider(NativeDatabaseManager)), core)
            .getUserActivationByStudent(StudentRow(1, code, Clock.System.now(), null))

    /**
     * The cast to Left fails with a ClassCastException, not an assertion message, if the
     * activation succeeds.
     */
    private fun error(code: String, core: LegacyCore = AcceptingCore()) = (activation(code, core) as Left).value

    @Test
    fun licenseIsUnauthorizedWithoutAnActivatedStudent() {
        startApp()
        // Without an activated student the licence endpoint answers 401.
        assertEquals(401, http("GET", "/api/license").status)
    }

    @Test
    fun licenseOfTheActivatedStudent() {
        startActivated(activationCode("P1" to current, "FR A" to expired))
        val result = http("GET", "/api/license")
        assertEquals(200, result.status)
        val license = Json.decodeFromString<LicenseResponse>(result.body)
        // Parts keep the order in the code, and isActive follows each part's range: current P1 is
        // active, expired FR A is not.
        assertEquals(listOf("P1" to true, "FR A" to false), license.parts.map { it.id to it.isActive })
        assertEquals(listOf("ada", "Ada", "Byron", "token-42", "42"), license.user.run { listOf(username, firstName, lastName, studentToken, studentHid) })
        assertEquals(false, license.user.isDemo)
        assertEquals(emptyList<String>(), license.user.permissions)
        // activeContent reports the installed content version.
        assertEquals("2026.12.1", license.user.activeContent)
    }

    @Test
    fun codesThatGrantNoLicenceGiveTheirError() {
        startApp()
        val valid = activationCode("P1" to current)
        // A Base64 string of 63 bytes carries no payload and gives UnknownUser, as does a
        // well-formed code that the core refuses.
        assertEquals(ProductAccessError.UnknownUser, error(Base64.getEncoder().encodeToString(ByteArray(63))))
        // The native core's stand-in refuses every code.
        assertEquals(ProductAccessError.UnknownUser, error(valid, NativeCore()))
        // Only expired parts give ExpiredLicenses and only not-yet-started parts give
        // DisabledLicenses. A mix of both with nothing current gives ExpiredDisabledLicenses.
        assertEquals(ProductAccessError.ExpiredLicenses, error(activationCode("P1" to expired, "SMQ P1" to expired)))
        assertEquals(ProductAccessError.DisabledLicenses, error(activationCode("P1" to notStarted)))
        assertEquals(ProductAccessError.ExpiredDisabledLicenses, error(activationCode("P1" to expired, "P2" to notStarted)))
        // XYZ is not a known licence part, so a code holding only it has NoLicenses even though
        // its range is current.
        assertEquals(ProductAccessError.NoLicenses, error(activationCode("XYZ" to current)))
        // An expired DEMO part decides the error even next to a current P1.
        assertEquals(ProductAccessError.DemoExpired, error(activationCode("DEMO" to expired, "P1" to current)))
    }

    @Test
    fun validAndDemoCodesGiveTheirParts() {
        startApp()
        // XYZ is dropped from the parts, while the expired P2 is kept but inactive.
        val license = activation(activationCode("P1" to current, "P2" to expired, "XYZ" to current)).get().userLicense
        assertEquals(listOf("P1" to true, "P2" to false), license.parts.map { it.altId to it.isActive })
        assertFalse(license.isDemo)

        // A code with only a current DEMO part gives a demo licence whose active main course
        // sections are P1 and P2.
        val demo = activation(activationCode("DEMO" to current)).get().userLicense
        assertEquals(listOf("P1", "P2"), demo.activeMainCourseSectionAltIds)
        assertTrue(demo.isDemo)
    }
}
