/*
 * Builds an in-memory ProductHierarchy for whichever content version ContentManager reports as
 * active, and caches it. Every table is read through DAOs that share one LegacyDatabaseManager.
 * The cache is an AtomicReference that is filled lazily the first time it is touched. get and
 * getOrThrow read the cache, while reloadContentIfNeeded rebuilds it whenever the active version
 * string differs from the version stored in the cached hierarchy. loadContent wraps both success
 * and failure in an Either and rejects hierarchies that contain duplicate sections.
 */
package com.talvanix.examreview.features.producthierarchy

import co.touchlab.stately.concurrency.value
import com.talvanix.common.api.ControllerResponder
import com.talvanix.common.features.content.ContentManager
import com.talvanix.common.legacy.LegacyDatabaseManager
import com.talvanix.common.utils.logger
import com.talvanix.common.utils.extensions.left
import com.talvanix.common.utils.extensions.right
import com.talvanix.examreview.features.essay.EssayDao
import com.talvanix.examreview.features.ieb.EbookDao
import com.talvanix.examreview.features.ieb.EbookFormControlDao
import com.talvanix.examreview.features.ieb.EbookPageLectureDao
import com.talvanix.examreview.features.ieb.EbookQuestionDao
import com.talvanix.examreview.features.ieb.EbookQuestionLectureDao
import com.talvanix.examreview.features.ieb.EbookVideoDao
import com.talvanix.examreview.features.module.ModuleDao
import com.talvanix.examreview.features.module.ModuleSimTaskDao
import com.talvanix.examreview.features.module.ModuleVideoDao
import com.talvanix.examreview.features.productpdf.ProductPdfDao
import com.talvanix.examreview.features.question.QuestionDao
import com.talvanix.examreview.features.question.QuestionOptionDao
import com.talvanix.examreview.features.section.SectionDao
import com.talvanix.examreview.features.simexam.SimExamDao
import com.talvanix.examreview.features.simexam.SimExamSimTaskTestletDao
import com.talvanix.examreview.features.simexam.SimExamTestletSimTaskDao
import com.talvanix.examreview.features.simulation.SimulationTaskDao
import com.talvanix.examreview.features.simulation.SimulationTaskExhibitDao
import com.talvanix.examreview.features.unit.UnitDao
import com.talvanix.examreview.features.video.VideoDao
import it.czerwinski.kotlin.util.Either
import it.czerwinski.kotlin.util.Left
import it.czerwinski.kotlin.util.Right
import java.util.concurrent.atomic.AtomicReference

/**
 * Only contentManager is kept as a property; dbManager is used just to build the DAOs below, once
 * per factory.
 */
class ProductHierarchyFactory(
    dbManager: LegacyDatabaseManager,
    private val contentManager: ContentManager
) {
    /**
     * Exam Content Data Access Objects
     */
    private val simulationTaskDao = SimulationTaskDao(dbManager)
    private val simulationTaskExhibitDao = SimulationTaskExhibitDao(dbManager)
    private val unitDao = UnitDao(dbManager)
    private val moduleDao = ModuleDao(dbManager)
    private val moduleSimTaskDao = ModuleSimTaskDao(dbManager)
    private val moduleVideoDao = ModuleVideoDao(dbManager)
    private val ebookDao = EbookDao(dbManager)
    private val ebookFormControlDao = EbookFormControlDao(dbManager)
    private val ebookPageLectureDao = EbookPageLectureDao(dbManager)
    private val ebookQuestionDao = EbookQuestionDao(dbManager)
    private val ebookQuestionLectureDao = EbookQuestionLectureDao(dbManager)
    private val ebookVideoDao = EbookVideoDao(dbManager)
    private val sectionDao = SectionDao(dbManager)
    private val questionDao = QuestionDao(dbManager)
    private val questionOptionDao = QuestionOptionDao(dbManager)
    private val simExamDao = SimExamDao(dbManager)
    private val simExamTestletDao = SimExamSimTaskTestletDao(dbManager)
    private val simExamTestletSimTaskDao = SimExamTestletSimTaskDao(dbManager)
    private val videoDao = VideoDao(dbManager)
    private val productPdfDao = ProductPdfDao(dbManager)
    private val essayDao = EssayDao(dbManager)

    /**
     * Returns null when no content version is active or the first load failed. The first call also
     * triggers the lazy load.
     */
    fun get(): ProductHierarchy? {
        return productHierarchyCache.value
    }

    /**
     * Kotlin evaluates the default argument on every call that omits it, so the error object is
     * created even when the cache holds a value.
     */
    fun getOrThrow(exception: Exception = ControllerResponder.getInternalServerError("Content not available")): ProductHierarchy {
        return productHierarchyCache.value ?: throw exception
    }

    /**
     * @return true if the content version was successfully reloaded or if no changes were necessary
     */
    fun reloadContentIfNeeded(): Boolean {
        val activeContentVersionString = contentManager.activeContentVersionString
        // A null cache gives a null version, which never equals a String, so a missing hierarchy
        // always triggers loadContent. For example, with an active version of "" and an empty
        // cache, "" != null, so loadContent runs again, returns Right(null), and the method
        // returns true.
        return if (activeContentVersionString != productHierarchyCache.value?.contentVersion) {
            // On Left the previously cached hierarchy stays in place, so callers keep the old
            // content.
            when (val result = loadContent()) {
                is Left -> false
                is Right -> {
                    // The value may be null when no version is active, and storing it clears the
                    // cache.
                    productHierarchyCache.value = result.value
                    true
                }
            }
        } else {
            true
        }
    }

    /**
     * Kotlin's default lazy is synchronized, so concurrent first callers share one load. A failed
     * load is stored as null instead of throwing, so the initializer never runs again. Later
     * recovery comes only through reloadContentIfNeeded.
     */
    private val productHierarchyCache: AtomicReference<ProductHierarchy?> by lazy {
        AtomicReference(loadContent().getOrNull())
    }

    private fun loadContent(): Either<Throwable, ProductHierarchy?> {
        // The version string is read once, and the same string becomes contentVersion and appears
        // in every log message for this load.
        val activeContentVersionString = contentManager.activeContentVersionString
        return if (activeContentVersionString.isEmpty()) {
            logger.i { "No content available to load" }
            // No active version counts as success, not failure.
            Right(null)
        } else {
            logger.i { "Loading content version $activeContentVersionString" }
            try {
                // These tables are read right away, so any exception from them is caught below and
                // returned as Left.
                val sections = sectionDao.getAll()
                val units = unitDao.getAll()
                val productPdfs = productPdfDao.getAll()
                val modules = moduleDao.getAll()
                val moduleVideos = moduleVideoDao.getAll()
                val videos = videoDao.getAll()
                val moduleSimTasks = moduleSimTaskDao.getAll()

                val ebooks = ebookDao.getAll()
                val ebookFormControls = ebookFormControlDao.getAll()
                val ebookPageLectures = ebookPageLectureDao.getAll()
                val ebookQuestions = ebookQuestionDao.getAll()
                val ebookQuestionLectures = ebookQuestionLectureDao.getAll()
                val ebookVideos = ebookVideoDao.getAll()

                // Simulations, Questions, Essays
                val simExams = { simExamDao.getAll() }
                // Like simExams above, this and the following rows are passed as lambdas rather
                // than values. Each read runs only when ProductHierarchy invokes it, and a failure
                // is caught by this try only if that happens during construction or validation.
                val simExamTestlets = { simExamTestletDao.getAll() }
                val simExamTestletSimTasks =
                    { simExamTestletSimTaskDao.getAllSortedByMenuOrder() }
                val questions = { questionDao.getAll() }
                val questionOptions = { questionOptionDao.getAll() }
                val simulationTasks = { simulationTaskDao.getAll() }
                val simulationTaskExhibits = { simulationTaskExhibitDao.getAll() }
                val essays = { essayDao.getAll() }

                // contentVersion is what reloadContentIfNeeded later compares against the active
                // version string.
                val productHierarchy = ProductHierarchy(
                    contentVersion = activeContentVersionString,
                    simExamRows = simExams,
                    simExamSimTaskTestletRows = simExamTestlets,
                    simExamSimTaskTestletSimTaskRows = simExamTestletSimTasks,
                    ebookRows = ebooks,
                    ebookFormControlRows = ebookFormControls,
                    ebookPageLectureRows = ebookPageLectures,
                    ebookQuestionRows = ebookQuestions,
                    ebookQuestionLectureRows = ebookQuestionLectures,
                    ebookVideoRows = ebookVideos,
                    sectionRows = sections,
                    unitRows = units,
                    moduleRows = modules,
                    moduleVideoRows = moduleVideos,
                    homeworkModuleSimTaskRows = moduleSimTasks,
                    questionRows = questions,
                    questionOptionRows = questionOptions,
                    simulationTaskRows = simulationTasks,
                    simulationTaskExhibitRows = simulationTaskExhibits,
                    videoRows = videos,
                    productPdfRows = productPdfs,
                    essayRows = essays
                )

                // Validation failure is thrown so that it takes the same path as a DAO error: it
                // is logged and returned as Left.
                when (val validation = validateProductHierarchy(productHierarchy)) {
                    is Left -> throw InvalidContentException(validation.value)
                    is Right -> {
                        logger.i { "Content version $activeContentVersionString loaded" }
                        right(productHierarchy)
                    }
                }
            } catch (e: Exception) {
                logger.e(e) { "Failed to load content version $activeContentVersionString" }
                Left(e)
            }
        }
    }

    /**
     * Each check returns early on its first Left. Sections are the only check, so the first
     * failing rule's message is the one reported.
     */
    private fun validateProductHierarchy(productHierarchy: ProductHierarchy): Either<String, Unit> {
        when (val result = validateSections(productHierarchy)) {
            is Left -> return left(result.value)
            is Right -> Unit
        }
        return right(Unit)
    }

    /**
     * Sections must be unique by alt id and variant name
     */
    private fun validateSections(productHierarchy: ProductHierarchy): Either<String, Unit> {
        // Sections are grouped by a key made of altId and variantName joined by a space. For
        // example, two sections with altId 5 and variantName "A" both map to "5 A", that group has
        // size 2, and "5 A" is kept.
        val duplicateSections =
            productHierarchy.sections.groupBy { "${it.altId} ${it.variantName}" }
                .filter { it.value.size > 1 }
                .keys

        return if (duplicateSections.isEmpty()) {
            right(Unit)
        } else {
            // The keys print as a set, so the message reads, for example, "Section [5 A] is
            // duplicated".
            left("Section $duplicateSections is duplicated")
        }
    }

    /**
     * Thrown only inside loadContent, where it is caught and returned as Left.
     */
    class InvalidContentException(message: String) : Exception(message)
}
