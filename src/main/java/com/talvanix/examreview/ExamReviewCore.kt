/*
 * Extends Core with the exam-review features: it builds the license, activation and
 * session-logging services, returns a fresh set of API controllers from each apiControllers call,
 * and ties session logging to pause and resume events. Kotlin runs property initializers and the
 * init block in source order. The eagerly built license and activation services therefore exist
 * before init creates the session logger. Init then starts a sync when activation is valid and
 * schedules a delayed frontend update check. The two notify methods let callers invalidate cached
 * content, filters and student data after state changes.
 */
package com.talvanix.examreview

import com.talvanix.common.Core
import com.talvanix.common.api.controller.ApiController
import com.talvanix.common.app.AppBundleSettings
import com.talvanix.common.app.DeviceSettings
import com.talvanix.common.app.Environment
import com.talvanix.common.utils.logger
import com.talvanix.examreview.features.authentication.ActivationService
import com.talvanix.examreview.features.authentication.AuthenticatedAccessControlService
import com.talvanix.examreview.features.authentication.StudentDao
import com.talvanix.examreview.features.common.ProductProperties
import com.talvanix.examreview.features.essay.EssayController
import com.talvanix.examreview.features.license.LicenseController
import com.talvanix.examreview.features.license.LicenseService
import com.talvanix.examreview.features.pdf.PdfAnnotationDao
import com.talvanix.examreview.features.pdf.PdfAnnotationService
import com.talvanix.examreview.features.pdf.PdfController
import com.talvanix.examreview.features.pdf.PdfControllerRegistry
import com.talvanix.examreview.features.pdf.XFDFAnnotations
import com.talvanix.examreview.features.producthierarchy.ProductHierarchyFactory
import com.talvanix.examreview.features.producthierarchy.filter.UserContentFilterFactory
import com.talvanix.examreview.features.productpdf.ProductPdfController
import com.talvanix.examreview.features.sessionlogger.SessionLogDao
import com.talvanix.examreview.features.sessionlogger.SessionLoggerApi
import com.talvanix.examreview.features.sessionlogger.SessionLoggerService
import com.talvanix.examreview.features.simulation.SimulationController
import com.talvanix.examreview.features.simulation.SimulationService
import com.talvanix.examreview.features.unit.UnitController
import com.talvanix.examreview.legacy.LegacyExamReviewCore
import com.talvanix.platform.defaultBackgroundDispatcher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ExamReviewCore(
    private val legacyExamReviewCore: LegacyExamReviewCore,
    nativeServices: Core.NativeServices,
    private val debug: Boolean,
    appBundleSettings: AppBundleSettings,
    deviceSettings: DeviceSettings,
) : Core(
    legacyExamReviewCore,
    nativeServices,
    debug,
    appBundleSettings,
    deviceSettings,
) {
    /**
     * Built lazily on first access, but licenseService below reads it during construction, so in
     * practice it is created then.
     */
    private val productProperties by lazy { ProductProperties(settings.appSettingProvider) }
    /**
     * Created on first use; the controllers and notifyContentStateChanged share this one instance.
     */
    private val productHierarchyFactory: ProductHierarchyFactory by lazy { ProductHierarchyFactory(legacyExamReviewCore.databaseManager, contentManager) }
    /**
     * Depends on productHierarchyFactory, so first access also builds that factory if it does not
     * exist yet.
     */
    private val userContentFilterFactory: UserContentFilterFactory by lazy {
        UserContentFilterFactory(productHierarchyFactory, productProperties)
    }

    private val licenseService: LicenseService = LicenseService(
        productProperties,
        legacyCore,
    )
    /**
     * Declared without an initializer and assigned in init, which runs after activationService is
     * built.
     */
    val sessionLoggerService: SessionLoggerService
    private val activationService: ActivationService = ActivationService(
        StudentDao(legacyExamReviewCore.databaseManager),
        licenseService,
    )

    companion object {
        private const val DELAY_FROM_INIT_TO_FRONTEND_UPDATE_CHECK_MS = 3_000L
    }

    /**
     * Each call builds a new PdfControllerRegistry and access-control service; every controller in
     * the returned list shares that registry, but controllers from separate calls do not.
     */
    override fun apiControllers(): List<ApiController> {
        val pdfControllerRegistry = PdfControllerRegistry()
        val authenticatedAccessControlService = AuthenticatedAccessControlService(
            productHierarchyFactory,
            userContentFilterFactory
        )
        // LicenseController's last argument is true in debug builds or in any environment other
        // than Environment.Prod, so debug=false outside Prod still gives true.
        return listOf(
            SimulationController(
                pdfControllerRegistry,
                productHierarchyFactory,
                authenticatedAccessControlService,
                SimulationService(
                    actionStoreService
                ),
                activationService
            ),
            UnitController(
                pdfControllerRegistry
            ),
            EssayController(
                productHierarchyFactory,
                pdfControllerRegistry
            ),
            ProductPdfController(
                productHierarchyFactory,
                pdfControllerRegistry
            ),
            PdfController(
                productHierarchyFactory,
                pdfControllerRegistry,
                PdfAnnotationService(
                    actionStoreService,
                    PdfAnnotationDao(legacyExamReviewCore.databaseManager),
                    XFDFAnnotations(legacyExamReviewCore.xfdfParser)
                )
            ),
            LicenseController(
                activationService,
                contentManager,
                debug || settings.environment != Environment.Prod
            )
        )
    }

    init {
        // The trailing lambda reads appPaused.value each time it is invoked, so the logger sees
        // the current paused state rather than the value at construction.
        sessionLoggerService = SessionLoggerService(
            SessionLogDao(legacyExamReviewCore.databaseManager),
            legacyCore,
            appBundleSettings.version,
            SessionLoggerApi(
                settings.appSettingProvider,
                deviceSettings,
                activationService,
                settings.appBundleSettings,
            ),
            activationService,
            contentManager,
        ) { appPaused.value }
        logger.d { "Initializing Exam Review Core..." }
        // Sync starts only for a valid activation; the retry below runs either way.
        if (activationService.isValid()) {
            sessionLoggerService.syncInBackground(4_000)
        }
        sessionLoggerService.retryLastFailedHit()
        logger.d { "Exam Review Core Initialized" }
        // The update check is skipped unless custom frontends are allowed and auto update is
        // enabled.
        frontendUpdater.let { frontendUpdaterService ->
            if (frontendUpdaterService.allowCustomFrontends && frontendUpdaterService.isAutoUpdateEnabled()) {
                // GlobalScope ties the job to no lifecycle, so it still runs after the 3_000 ms
                // delay even if this core is no longer in use.
                GlobalScope.launch(defaultBackgroundDispatcher) {
                    delay(DELAY_FROM_INIT_TO_FRONTEND_UPDATE_CHECK_MS)
                    frontendUpdaterService.checkForUpdates(true, true, false)
                }
            }
        }
    }

    /**
     * The JVM may call this before the object is collected, at no guaranteed time; the suppression
     * is needed because no Kotlin code calls it.
     */
    @Suppress("unused")
    fun finalize() {
        sessionLoggerService.logPageHidden()
    }

    override fun appPaused() {
        // The hidden event and the sync with argument 0 both happen before the base class handles
        // the pause.
        sessionLoggerService.logPageHidden()
        if (activationService.isValid()) {
            sessionLoggerService.syncInBackground(0)
        }
        super.appPaused()
    }

    override fun appResumed() {
        // Reverses the order of appPaused: the base class resumes first, then the visible event is
        // logged and a sync is started with 3_000.
        super.appResumed()
        sessionLoggerService.logPageVisible()
        if (activationService.isValid()) {
            sessionLoggerService.syncInBackground(3_000)
        }
    }

    fun notifyContentStateChanged() {
        // The hierarchy reloads before the filter cache built from it is cleared, and only then
        // does the logger re-check whether it should be enabled.
        productHierarchyFactory.reloadContentIfNeeded()
        userContentFilterFactory.clearCache()
        sessionLoggerService.updateEnabledStatus()
    }

    fun notifyLoggedInStateChanged() {
        // Drops the cached student so the next lookup reflects the new login state before the
        // logger re-evaluates its enabled status.
        activationService.clearCachedStudent()
        sessionLoggerService.updateEnabledStatus()
    }
}
