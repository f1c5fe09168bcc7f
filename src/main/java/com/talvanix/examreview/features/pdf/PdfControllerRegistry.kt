/*
 * Routes pdf requests to handlers registered by name prefix. register stores one handler per
 * prefix. serveContent and getVersionedPdfName both find the matching handler through
 * getHandlerEntry, strip its prefix from the requested name and pass the rest to that handler. A
 * name that no prefix matches returns a bad-request text response, and no handler is called.
 * Versioned names coming back from a handler get the prefix put back, then are cut and lowercased
 * for use as action-store keys.
 */
package com.talvanix.examreview.features.pdf

import com.talvanix.common.annotations.Service
import com.talvanix.common.api.http.StatusCode
import com.talvanix.common.api.http.response.Response
import com.talvanix.common.api.http.response.TextResponse
import com.talvanix.common.utils.extensions.left
import com.talvanix.common.utils.extensions.right
import com.talvanix.examreview.features.pdf.service.PdfControllerHandler
import com.talvanix.examreview.features.producthierarchy.ProductHierarchy

import it.czerwinski.kotlin.util.Either
import it.czerwinski.kotlin.util.Left
import it.czerwinski.kotlin.util.Right

@Service
class PdfControllerRegistry {

    /**
     * Keyed by prefix. mutableMapOf keeps insertion order, so when prefixes overlap, the one
     * registered earliest is tried first.
     */
    private val handlers = mutableMapOf<String, PdfControllerHandler>()

    fun register(prefix: String, controllerHandler: PdfControllerHandler) {
        // Registering an existing prefix again replaces its handler but keeps that prefix's
        // original place in lookup order.
        handlers[prefix] = controllerHandler
    }

    fun serveContent(apiPdfName: String): Response {
        return when (val handlerEntry = getHandlerEntry(apiPdfName)) {
            is Left -> handlerEntry.value
            is Right -> {
                val (prefix, handler) = handlerEntry.value
                // The handler sees only the remainder, so the prefix "a/" and the name "a/x.pdf"
                // give "x.pdf".
                val remoteObjectPath = apiPdfName.removePrefix(prefix)
                handler.serveContent(remoteObjectPath)
            }
        }
    }

    /**
     * The outer Left carries the lookup-failure response. The inner Either is the handler's own
     * result: its Left passes through untouched, and its Right holds a name that may be null.
     */
    fun getVersionedPdfName(ph: ProductHierarchy, apiPdfName: String): Either<Response, Either<String, String?>> {
        val (prefix, handler) = when (val handlerEntry = getHandlerEntry(apiPdfName)) {
            is Left -> return handlerEntry.value.left()
            is Right -> handlerEntry.value.toPair()
        }
        val remoteObjectPath = apiPdfName.removePrefix(prefix)

        val versionedPdfName = handler.getVersionedPdfName(ph, remoteObjectPath)
        val normalizedPdfName: Either<String, String?> = when (versionedPdfName) {
            is Left -> versionedPdfName
            is Right -> Right(versionedPdfName.value?.let {
                // Re-attaching the prefix makes the key name the same pdf as apiPdfName, so the
                // prefix "ab/" plus "Doc_V2.pdf" becomes "ab/doc_v2.pdf".
                normalizeActionStoreKey(prefix + it)
            })
        }
        return Right(normalizedPdfName)
    }

    // The first handler whose prefix matches the requested pdf name serves it
    private fun getHandlerEntry(apiPdfName: String): Either<Response, Map.Entry<String, PdfControllerHandler>> =
        handlers.entries.firstOrNull { apiPdfName.startsWith(it.key) }?.let { it.right() }
            ?: TextResponse("No support for pdf '$apiPdfName'", StatusCode.badRequest).left()

    companion object {

        private const val ACTION_STORE_NAME_MAX_LENGTH = 255

        // Values longer than 255 characters keep only their first 255, and shorter ones are only
        // lowercased.
        fun normalizeActionStoreKey(value: String) = value.take(ACTION_STORE_NAME_MAX_LENGTH).lowercase()
    }

}
