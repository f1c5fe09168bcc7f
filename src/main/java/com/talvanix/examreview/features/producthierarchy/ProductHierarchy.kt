/*
 * Assembles a linked, in-memory product catalogue from flat rows. Ebooks, sections, units, videos
 * and modules are built during construction. Sim exams, simulation tasks and questions are built
 * from row suppliers the first time they are read. Every node built here receives this instance as
 * ph, so it can reach related nodes through the maps and getters below. Property initializers run
 * top to bottom, so an eager property may only use members declared above it, while lazy ones may
 * read anything once construction has finished.
 */
package com.talvanix.examreview.features.producthierarchy

import com.talvanix.examreview.features.essay.model.EssayRow
import com.talvanix.examreview.features.ieb.model.EbookFormControlRow
import com.talvanix.examreview.features.ieb.model.EbookPageLectureRow
import com.talvanix.examreview.features.ieb.model.EbookQuestionLectureRow
import com.talvanix.examreview.features.ieb.model.EbookQuestionRow
import com.talvanix.examreview.features.ieb.model.EbookRow
import com.talvanix.examreview.features.ieb.model.EbookVideoRow
import com.talvanix.examreview.features.module.model.ModuleRow
import com.talvanix.examreview.features.module.model.ModuleSimTaskRow
import com.talvanix.examreview.features.module.model.ModuleVideoRow
import com.talvanix.examreview.features.producthierarchy.service.PHEbook
import com.talvanix.examreview.features.producthierarchy.service.PHEssay
import com.talvanix.examreview.features.producthierarchy.service.PHKind
import com.talvanix.examreview.features.producthierarchy.service.PHModule
import com.talvanix.examreview.features.producthierarchy.service.PHQuestion
import com.talvanix.examreview.features.producthierarchy.service.PHSection
import com.talvanix.examreview.features.producthierarchy.service.PHSimExam
import com.talvanix.examreview.features.producthierarchy.service.PHSimulationTask
import com.talvanix.examreview.features.producthierarchy.service.PHSimulationTaskTab
import com.talvanix.examreview.features.producthierarchy.service.PHUnit
import com.talvanix.examreview.features.producthierarchy.service.PHVideo
import com.talvanix.examreview.features.productpdf.model.ProductPdfRow
import com.talvanix.examreview.features.question.model.QuestionOptionRow
import com.talvanix.examreview.features.question.model.QuestionRow
import com.talvanix.examreview.features.section.model.SectionRow
import com.talvanix.examreview.features.simexam.entity.SimExamKind
import com.talvanix.examreview.features.simexam.model.SimExamRow
import com.talvanix.examreview.features.simexam.model.SimExamSimTaskTestletRow
import com.talvanix.examreview.features.simexam.model.SimExamTestletSimTaskRow
import com.talvanix.examreview.features.simulation.model.SimulationTaskExhibitRow
import com.talvanix.examreview.features.simulation.model.SimulationTaskRow
import com.talvanix.examreview.features.unit.model.UnitRow
import com.talvanix.examreview.features.video.model.VideoRow

/**
 * List parameters are used during construction. Function parameters are suppliers that are called
 * only inside lazy initializers, so each runs once, when its property is first read. No member
 * here reads contentVersion or productPdfRows.
 */
class ProductHierarchy(
    val contentVersion: String,
    simExamRows: () -> List<SimExamRow>,
    simExamSimTaskTestletRows: () -> List<SimExamSimTaskTestletRow>,
    simExamSimTaskTestletSimTaskRows: () -> List<SimExamTestletSimTaskRow>,
    ebookRows: List<EbookRow>,
    ebookFormControlRows: List<EbookFormControlRow>,
    ebookPageLectureRows: List<EbookPageLectureRow>,
    ebookQuestionRows: List<EbookQuestionRow>,
    ebookQuestionLectureRows: List<EbookQuestionLectureRow>,
    ebookVideoRows: List<EbookVideoRow>,
    sectionRows: List<SectionRow>,
    unitRows: List<UnitRow>,
    moduleRows: List<ModuleRow>,
    moduleVideoRows: List<ModuleVideoRow>,
    homeworkModuleSimTaskRows: List<ModuleSimTaskRow>,
    questionRows: () -> List<QuestionRow>,
    questionOptionRows: () -> List<QuestionOptionRow>,
    simulationTaskRows: () -> List<SimulationTaskRow>,
    simulationTaskExhibitRows: () -> List<SimulationTaskExhibitRow>,
    videoRows: List<VideoRow>,
    val productPdfRows: List<ProductPdfRow>,
    essayRows: () -> List<EssayRow>
) {
    /**
     * Each ebook gathers its child rows by filtering every child list on ebookId. A child row
     * whose ebookId matches no ebook is dropped, and each child list is scanned once per ebook.
     */
    val ebooks = ebookRows.map { row ->
        PHEbook(
            ph = this,
            id = row.id,
            ebookNumber = row.ebookNumber,
            videos = ebookVideoRows.filter { it.ebookId == row.id },
            pageLectures = ebookPageLectureRows.filter { it.ebookId == row.id },
            questions = ebookQuestionRows.filter { it.ebookId == row.id },
            formControls = ebookFormControlRows.filter { it.ebookId == row.id },
            questionLectures = ebookQuestionLectureRows.filter { it.ebookId == row.id }
        )
    }

    /**
     * Lazy so that the eager sections and units below can resolve ebook ids through it. It is
     * first computed while sections is being built.
     */
    val ebookById by lazy {
        ebooks.associateBy { it.id }
    }

    /**
     * A non-null aicpaEbookId with no matching ebook makes getValue throw NoSuchElementException,
     * and construction of the whole hierarchy fails.
     */
    val sections = sectionRows.map { row ->
        PHSection(
            ph = this,
            id = row.id,
            altId = row.altId,
            title = row.title,
            menuOrder = row.menuOrder,
            variantExpirationDate = row.variantExpirationDate,
            contentSummary = row.contentSummary,
            abbrev = row.abbrev,
            variantName = row.variantName,
            aicpaEbook = row.aicpaEbookId?.let { ebookById.getValue(it) }
        )
    }

    /**
     * Kind comes only from isFinalReview: true gives FinalReview and false gives MainCourse. Each
     * of the three optional ebook ids fails construction in the same way as in sections if it has
     * no matching ebook.
     */
    val allUnits = unitRows.map { row ->
        PHUnit(
            ph = this,
            id = row.id,
            sectionId = row.sectionId,
            altId = row.altId,
            displayName = row.displayName,
            title = row.title,
            kind = if (row.isFinalReview) PHKind.FinalReview else PHKind.MainCourse,
            weight = row.weight,
            unitedEbook = row.unitedEbookId?.let { ebookById.getValue(it) },
            outlinesEbook = row.outlinesEbookId?.let { ebookById.getValue(it) },
            taxFormsEbook = row.taxFormsEbookId?.let { ebookById.getValue(it) },
            taxFormsPanoptoFolderId = row.taxFormsPanoptoFolderId,
            menuOrder = row.menuOrder
        )
    }

    /**
     * groupBy creates keys only for kinds that occur, so the public overload below turns a missing
     * kind into an empty list instead of null.
     */
    private val unitsByKind by lazy {
        allUnits.groupBy { it.kind }
    }

    fun unitsByKind(kind: PHKind): List<PHUnit> {
        return unitsByKind[kind] ?: emptyList()
    }

    val videos by lazy {
        videoRows.map { row ->
            PHVideo(
                ph = this,
                id = row.id,
                videoNumber = row.videoNumber,
                jwt = row.jwt,
                title = row.title,
                durationSecs = row.durationSecs
            )
        }
    }

    /**
     * This map is eager, so reading it here builds the lazy videos list during construction. When
     * two videos share an id, the later one wins.
     */
    val videoById = videos.associateBy { it.id }

    /**
     * Throws NoSuchElementException for an unknown id.
     */
    fun getVideoById(videoId: Int): PHVideo {
        return videoById.getValue(videoId)
    }

    val mcUnits by lazy {
        unitsByKind(PHKind.MainCourse)
    }

    /**
     * Each module video stores a lambda rather than a PHVideo, so its videoId is looked up only
     * when getVideo is called. An unknown id throws at that call, not here.
     */
    val allModules = moduleRows.map { row ->
        PHModule(
            ph = this,
            id = row.id,
            unitId = row.unitId,
            altId = row.altId,
            title = row.title,
            displayName = row.displayName,
            lectureEbook = row.lectureEbookId?.let { ebookById.getValue(it) },
            videos = moduleVideoRows.filter { it.moduleId == row.id }.map {
                PHModule.ModuleVideo(
                    getVideo = { getVideoById(it.videoId) },
                    description = it.description
                )
            }
        )
    }

    /**
     * Groups by the kind each PHModule reports. No kind is passed to PHModule above.
     */
    private val modulesByKind by lazy {
        allModules.groupBy { it.kind }
    }

    fun modulesByKind(kind: PHKind): List<PHModule> {
        return modulesByKind[kind] ?: emptyList()
    }

    val mcModules by lazy {
        modulesByKind(PHKind.MainCourse)
    }

    /**
     * Both suppliers are called once, on first read. Tabs are ordered by tabIndex, so exhibits
     * with tabIndex 2, 0 and 1 become tabs in the order 0, 1, 2. sortedBy is stable, so exhibits
     * with equal indexes keep their row order.
     */
    val simulationTasks by lazy {
        val exhibits = simulationTaskExhibitRows()
        simulationTaskRows().map { simulationTaskRow ->
            PHSimulationTask(
                ph = this,
                id = simulationTaskRow.id,
                tabs = exhibits
                    .filter { it.simulationTaskId == simulationTaskRow.id }
                    .map { PHSimulationTaskTab.Exhibit(it.id, it.name) to it.tabIndex }
                    .sortedBy { it.second }
                    .map { it.first },
                taskNumber = simulationTaskRow.taskNumber
            )
        }
    }

    /**
     * Unit takes priority when choosing the kind. An afterUnitId of 5 gives SimExamKind.Unit with
     * unit 5's altId, whatever isFinalReview says. Only a null afterUnitId falls back to
     * FinalReview or MainCourse. getUnitById throws for an unknown unit id.
     */
    val simExams by lazy {
        val simExamTestlets = simExamSimTaskTestletRows()
        val testletSimTasks = simExamSimTaskTestletSimTaskRows()
        simExamRows().map { simExamRow ->
            PHSimExam(
                ph = this,
                id = simExamRow.id,
                sectionId = simExamRow.sectionId,
                kind = simExamRow.afterUnitId?.let { SimExamKind.Unit(getUnitById(it).altId) }
                    ?: if (simExamRow.isFinalReview) SimExamKind.FinalReview else SimExamKind.MainCourse,
                examIndex = simExamRow.examIndex,
                simTaskTestlets = simExamTestlets.filter { it.simExamId == simExamRow.id }.map { simExam ->
                    val simTasks = testletSimTasks.filter { it.simExamTestletId == simExam.id }
                    // The loop variable named simExam holds a testlet row, and its menuOrder
                    // becomes testletIndex. If a sim task appears twice in one testlet, associate
                    // keeps the moduleId from the later row.
                    PHSimExam.Testlet.SimTask(
                        ph = this,
                        simExamId = simExamRow.id,
                        testletIndex = simExam.menuOrder,
                        simTaskIds = simTasks.map { it.simTaskId },
                        moduleIdBySimTaskId = simTasks.associate { it.simTaskId to it.moduleId })

                }
            )
        }
    }

    /**
     * If a simTaskId appears more than once, the last row's moduleId is kept.
     */
    val moduleIdByHomeworkSimTaskId by lazy {
        homeworkModuleSimTaskRows.associate { it.simTaskId to it.moduleId }
    }

    /**
     * Reading this builds simExams. Entries from all exams are merged into one map, so a sim task
     * used in several testlets maps to the module that comes last in exam order, then testlet
     * order.
     */
    val moduleIdByTestletSimTaskId by lazy {
        simExams
            .flatMap { simExam -> simExam.simTaskTestlets.flatMap { it.moduleIdBySimTaskId.map { it.key to it.value } } }
            .toMap()
    }

    /**
     * Eager, built right after the modules. A video id listed under several modules maps to the
     * last of those modules in module row order.
     */
    val moduleIdByVideoId = allModules.flatMap { module -> module.videos.map { it.video.id to module.id } }
        .toMap()

    /**
     * Each question scans the full option list for its own options, then sorts them by
     * optionIndex, so the order of option rows does not affect the order of options.
     */
    val questions by lazy {
        val options = questionOptionRows()
        questionRows().map { questionRow ->
            PHQuestion(
                ph = this,
                id = questionRow.id,
                moduleId = questionRow.moduleId,
                ebookPageNumber = questionRow.ebookPageNumber,
                correctOptionIndex = questionRow.correctOptionIndex,
                body = questionRow.body,
                hint = questionRow.hint,
                optionsHeader = questionRow.optionsHeader,
                preassessmentOrder = questionRow.preassessmentOrder,
                skillLevel = questionRow.skillLevel,
                los = questionRow.los,
                cso = questionRow.cso,
                questionNumber = questionRow.questionNumber,
                type = questionRow.type,
                options = options
                    .filter { it.questionId == questionRow.id }
                    .sortedBy { it.optionIndex }
                    .map { opt ->
                        PHQuestion.Option(
                            id = opt.id,
                            questionId = opt.questionId,
                            optionIndex = opt.optionIndex,
                            text = opt.text,
                            explanation = opt.explanation
                        )
                    }
            )
        }
    }

    /**
     * this.essayRows refers to the lazy property declared further down, not to the constructor
     * supplier. Because essayById is eager, this list is built during construction.
     */
    val essays by lazy {
        this.essayRows.map { essayRow ->
            PHEssay(
                ph = this,
                id = essayRow.id,
                moduleId = essayRow.moduleId,
                essayNumber = essayRow.essayNumber,
                type = essayRow.type
            )
        }
    }

    val sectionById = sections.associateBy { it.id }

    /**
     * The index and the getters below both pass altIds through IdNormalizer.altId, so a query
     * matches when its altId normalizes to the same key as a stored one. Several sections can
     * share one key.
     */
    val sectionsByAltId = sections.groupBy { IdNormalizer.altId(it.altId) }

    val unitById = allUnits.associateBy { it.id }

    /**
     * Units are keyed the same way as sections, so one normalized altId can return several units.
     */
    val unitsByAltId = allUnits.groupBy { IdNormalizer.altId(it.altId) }

    fun getUnitById(unitId: Int): PHUnit {
        return unitById.getValue(unitId)
    }

    fun getUnitsByAltId(unitAltId: String): List<PHUnit> {
        return unitsByAltId[IdNormalizer.altId(unitAltId)] ?: emptyList()
    }

    fun getSectionsByAltId(sectionAltId: String): List<PHSection> {
        return sectionsByAltId[IdNormalizer.altId(sectionAltId)] ?: emptyList()
    }

    fun getSectionById(sectionId: Int): PHSection {
        return sectionById.getValue(sectionId)
    }


    /**
     * Throws NoSuchElementException when no section has this altId, and also when every matching
     * section is expirable. If several non-expirable sections match, the first in row order is
     * returned.
     */
    fun getNonExpirableSectionByAltId(sectionAltId: String): PHSection {
        return sectionsByAltId.getValue(IdNormalizer.altId(sectionAltId))
            .first { !it.isExpirable }
    }

    val moduleById = allModules.associateBy { it.id }

    /**
     * Modules follow the same altId normalization as sections and units.
     */
    val modulesByAltId = allModules.groupBy { IdNormalizer.altId(it.altId) }

    fun getModuleById(moduleId: Int): PHModule {
        return moduleById.getValue(moduleId)
    }

    fun getModulesByAltId(moduleAltId: String): List<PHModule> {
        return modulesByAltId[IdNormalizer.altId(moduleAltId)] ?: emptyList()
    }

    val questionById by lazy {
        questions.associateBy { it.id }
    }

    /**
     * Inside this initializer, essayRows still means the constructor supplier, which shadows the
     * property, so this line calls the supplier once.
     */
    val essayRows by lazy {
        essayRows()
    }

    /**
     * Eager, so essays is built during construction. This works only because the essayRows
     * delegate above is already set up at this point in declaration order. Moving this line above
     * that delegate would break it.
     */
    val essayById = essays.associateBy { it.id }

    /**
     * Reading this builds simulationTasks. The getter below throws for an unknown id.
     */
    val simulationTaskById by lazy {
        simulationTasks.associateBy { it.id }
    }

    fun getSimulationTaskById(simulationTaskId: Int): PHSimulationTask {
        return simulationTaskById.getValue(simulationTaskId)
    }
}
