/*
 * Serves the endpoints that mark and unmark a simulation task for the signed-in student, and
 * registers how exhibit PDFs are served and named. Both mark handlers find the task from the
 * request path in the product hierarchy, run the access check only once the task is found, then
 * pass the new flag to SimulationService and reply with no content. The PDF handler turns a
 * numeric name suffix into a redirect to the exhibit PDF endpoint. The companion function builds
 * the versioned PDF name from the task number and the tab name.
 */
package com.talvanix.examreview.features.simulation

import com.talvanix.common.api.ControllerResponder
import com.talvanix.common.api.controller.ApiController
import com.talvanix.common.api.http.request.Request
import com.talvanix.common.api.http.response.Response
import com.talvanix.common.api.matcher.RequestMatcher
import com.talvanix.common.utils.extensions.left
import com.talvanix.common.utils.extensions.right
import com.talvanix.examreview.features.authentication.ActivationService
import com.talvanix.examreview.features.authentication.Authenticated
import com.talvanix.examreview.features.authentication.AuthenticatedAccessControlService
import com.talvanix.examreview.features.pdf.PdfControllerRegistry
import com.talvanix.examreview.features.pdf.service.PdfControllerHandler
import com.talvanix.examreview.features.producthierarchy.ProductHierarchy
import com.talvanix.examreview.features.producthierarchy.ProductHierarchyFactory
import com.talvanix.examreview.features.producthierarchy.service.PHSimulationTask
import com.talvanix.examreview.libraries.controller.Preauthorization
import it.czerwinski.kotlin.util.Either

class SimulationController(
    pdfControllerRegistry: PdfControllerRegistry,
    private val productHierarchyFactory: ProductHierarchyFactory,
    private val authenticatedAccessControlService: AuthenticatedAccessControlService,
    private val simulationService: SimulationService,
    override val activationService: ActivationService
): ApiController("/simulation"), Authenticated {
    /**
     * The ".+" pattern can also match text that contains slashes, so the id is always taken from
     * the segment just before "marked", not from a fixed position.
     */
    override val handlers: Map<RequestMatcher, (Request) -> Response> = mapOf(
        put(regex("/task/.+/marked")) to ::markSimTask,
        delete(regex("/task/.+/marked")) to ::unMarkSimTask,
    )

    init {
        // Registering here in init ties PDF names that start with "simexhi_" to this controller as
        // soon as it is built.
        pdfControllerRegistry.register(
            EXHIBIT_PDF_NAME_PREFIX,
            PdfControllerHandler(
                serveContent = ::getExhibitPdf,
                getVersionedPdfName = ::getVersionedPdfName
            )
        )
    }

    private fun getExhibitPdf(apiPdfNameSuffix: String): Response {
        // For the suffix "42" this redirects to /api/simulation/exhibit/42/pdf, while a suffix
        // such as "4x" gets a bad-request response.
        val exhibitId = apiPdfNameSuffix.toIntOrNull() ?: ControllerResponder.throwBadRequest("Wrong format")
        return ControllerResponder.redirect("/api/simulation/exhibit/$exhibitId/pdf")
    }

    fun markSimTask(request: Request): Response = request.getAndCheckSimulationTask().let { simTask ->
        simulationService.setSimulationTaskMarked(simTask, true)
        Response.noContent
    }
    fun unMarkSimTask(request: Request): Response = request.getAndCheckSimulationTask().let { simTask ->
        simulationService.setSimulationTaskMarked(simTask, false)
        Response.noContent
    }

    // The task id is the path segment just before the trailing "marked"
    private fun Request.getAndCheckSimulationTask(): PHSimulationTask {
        return path.split("/").let { splitPath ->
            val simTaskId = splitPath[splitPath.size - 2].toInt()
            // An id that is not in simulationTaskById gives null, which skips the access check and
            // leads to the not-found response below.
            productHierarchyFactory.getOrThrow().simulationTaskById[simTaskId]
        }?.also { simTask ->
            Preauthorization.check {
                authenticatedAccessControlService.hasSimulatedTaskAccess(getAuthStudent(), simTask)
            }
        } ?: ControllerResponder.throwNotFound("Simulation task not found")
    }

    companion object {
        private const val EXHIBIT_PDF_NAME_PREFIX = "simexhi_"

        /**
         * Returns Left with a message when the suffix is not a number, Right(null) when no tab has
         * that id, and otherwise Right("taskNumber_tabName"); for example, task 3 with tab "Memo"
         * gives "3_Memo".
         */
        internal fun getVersionedPdfName(ph: ProductHierarchy, apiPdfNameSuffix: String): Either<String, String?> {
            val exhibitId = apiPdfNameSuffix.toIntOrNull() ?: return "Invalid format".left()
            // Tasks are searched in list order, and the first task that owns a tab with this id is
            // used.
            val task = ph.simulationTasks.firstOrNull { it.tabs.any { tab -> tab.id == exhibitId } }
            return task?.let {
                // This first() cannot fail, because the task was chosen for containing that tab.
                val tab = task.tabs.first { it.id == exhibitId }
                "${task.taskNumber}_${tab.name}"
            }.right()
        }
    }
}
