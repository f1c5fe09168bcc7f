/*
 * Helpers that produce an activated student session for tests. activationCode builds a code from
 * part ids and date ranges, days turns day offsets into dates, putSetting writes a setting, and
 * startActivated ties them together. startActivated has to start the app first, then store the
 * student row and settings, and only then build the ExamReviewCore and install it as Core.kmmCore.
 */
package com.talvanix.examreview

import com.talvanix.AppTest
import com.talvanix.common.NativeAlertManager
import com.talvanix.common.NativeDatabaseManager
import com.talvanix.common.NativeFileManager
import com.talvanix.common.NativeNetworkManager
import com.talvanix.common.NativeWebviewManager
import com.talvanix.common.data.CoreDatabase
import com.talvanix.common.legacy.LegacyDatabaseManager.DatabaseLocator
import com.talvanix.common.legacy.LegacyDatabaseManager.Field
import com.talvanix.common.utils.DateUtil
import com.talvanix.examreview.features.authentication.StudentDao
import com.talvanix.examreview.features.authentication.model.StudentRow
import com.talvanix.examreview.legacy.LegacyExamReviewCore
import java.util.Base64
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import org.koin.core.context.GlobalContext

/**
 * Test-side helpers that begin behind the licence check: the native core's stand-in refuses every
 * activation code, so these tests build their own core whose check accepts the code.
 */

/** The app's native core, except that its activation check accepts every code. */
class AcceptingCore : LegacyExamReviewCore by NativeCore() {
    /**
     * Delegation forwards every other LegacyExamReviewCore call to a new NativeCore; only this
     * check is replaced.
     */
    override fun validateActivation(activationCode: String) = true
}

/** Dates from `days` away from today (app time zone): e.g. -30..300 is a part bought a month ago. */
fun days(range: IntRange): ClosedRange<LocalDate> = DateUtil.todayInAppTimeZone().let { today ->
    today.plus(range.first, DateTimeUnit.DAY)..today.plus(range.last, DateTimeUnit.DAY)
}

/**
 * An activation code as ActivationCode.decode reads it: base64 of a 64-byte signature followed by
 * "key=value" lines for student 42 of the CMA product (120) and each part (alt id to its purchase
 * and expiration dates).
 */
fun activationCode(vararg parts: Pair<String, ClosedRange<LocalDate>>): String {
    // Each part adds three lines keyed with @ and its alt id. For example, "P1" to days(-30..300)
    // gives purchaseDate@P1 30 days before today, expirationDate@P1 300 days after, and
    // isUnlimited@P1=false.
    val lines = listOf(
        "studentId=42", "studentToken=token-42", "username=ada", "firstName=Ada", "lastName=Byron",
        "productId=120", "machineId=7", "activationDateTime=2026-01-05T10:00:00Z",
    ) + parts.flatMap { (altId, dates) ->
        listOf("purchaseDate@$altId=${dates.start}", "expirationDate@$altId=${dates.endInclusive}", "isUnlimited@$altId=false")
    }
    // The 64 signature bytes come first, followed by the lines joined with newlines and no
    // trailing newline, all encoded as one base64 string.
    return Base64.getEncoder().encodeToString(ByteArray(64) + lines.joinToString("\n").toByteArray())
}

/** Adds a setting to the started app's settings database; a core built afterwards reads it. */
fun putSetting(key: String, value: String) {
    NativeDatabaseManager.executeUpdate(
        DatabaseLocator(DatabaseLocator.DatabaseLocatorType.Id, CoreDatabase.Settings.id),
        "INSERT OR REPLACE INTO setting(key, value) VALUES (?, ?)",
        listOf(Field(key), Field(value)),
    )
}

/**
 * Starts the app, stores a student row with [code] and puts in the app's place an ExamReviewCore
 * built as Core.kt builds it, over AcceptingCore; then tells it a student logged in, as the native
 * core does.
 */
fun AppTest.startActivated(
    code: String = activationCode("P1" to days(-30..300)),
    settings: Map<String, String> = emptyMap(),
): ExamReviewCore {
    startApp()
    // Stores the code as student row 1, created now.
    StudentDao(NativeDatabaseManager).insert(StudentRow(1, code, Clock.System.now(), null))
    settings.forEach { (key, value) -> putSetting(key, value) }
    val koin = GlobalContext.get()
    // The alert and network managers come from the Koin graph the started app set up. The file and
    // web view managers are the singleton objects.
    val core = ExamReviewCore(
        AcceptingCore(),
        com.talvanix.common.Core.NativeServices(
            koin.get<NativeAlertManager>(),
            NativeFileManager,
            koin.get<NativeNetworkManager>(),
            NativeWebviewManager,
        ),
        false,
        koin.get(),
        koin.get(),
    )
    // Code that reads Core.kmmCore from here on gets this core.
    Core.kmmCore = core
    // The log-in notice is sent only once the core is in place.
    core.notifyLoggedInStateChanged()
    return core
}
