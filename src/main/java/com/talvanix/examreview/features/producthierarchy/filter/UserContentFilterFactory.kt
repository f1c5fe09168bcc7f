/*
 * Builds and caches the demo user's content data for the configured product. Each call first
 * checks an atomic cache. On a miss it loads the product hierarchy, runs the Cma or Cpa demo
 * filter and stores the result under its filter type. A failed load is stored as Left, so later
 * calls fail at once until clearCache resets the cache.
 */
package com.talvanix.examreview.features.producthierarchy.filter

import com.talvanix.common.utils.extensions.left
import com.talvanix.common.utils.extensions.right
import com.talvanix.examreview.features.common.ERProduct
import com.talvanix.examreview.features.common.ProductProperties
import com.talvanix.examreview.features.producthierarchy.ProductHierarchyFactory
import it.czerwinski.kotlin.util.Either
import it.czerwinski.kotlin.util.Left
import it.czerwinski.kotlin.util.Right
import java.util.concurrent.atomic.AtomicReference

class UserContentFilterFactory(
    private val productHierarchyFactory: ProductHierarchyFactory,
    private val productProperties: ProductProperties
) {
    private enum class ContentFilterType {
        Demo
    }

    // Left once loading failed, otherwise the loaded content data per filter type
    private val userContentFilterByFilterTypeCache: AtomicReference<Either<Unit, Map<ContentFilterType, UserContentFilter.UserContentData>>?> = AtomicReference(null)

    private fun loadContent(filterType: ContentFilterType): Either<Unit, UserContentFilter.UserContentData> {
        // A null hierarchy yields Left, which the caller stores as a lasting failure.
        val productHierarchy = productHierarchyFactory.get() ?: return Unit.left()
        return when (filterType) {
            ContentFilterType.Demo -> {
                val demoUserContentFilter = when (productProperties.product) {
                    ERProduct.Cma -> CmaDemoUserContentFilter()
                    ERProduct.Cpa -> CpaDemoUserContentFilter()
                }
                return demoUserContentFilter.filter(productHierarchy).right()
            }
        }

    }

    private fun getCachedContentFilter(filterType: ContentFilterType): Either<Unit, UserContentFilter.UserContentData> {
        val cache = userContentFilterByFilterTypeCache.get()
        // A cached failure returns at once without retrying the load.
        if (cache?.isLeft == true) {
            return Unit.left()
        }
        // A null cache reads as an empty map, so the first call always loads.
        val cachedFilters = cache?.get().orEmpty()
        val contentFilterData = cachedFilters[filterType]
        return contentFilterData?.right() // if already cached then return cached
            ?: when (val loaded = loadContent(filterType)) {
                is Left -> {
                    userContentFilterByFilterTypeCache.set(Unit.left())
                    loaded.value.left()
                }
                is Right -> {
                    // The map is copied before the entry is added, so the map held by the
                    // reference is never changed in place.
                    val map = cachedFilters.toMutableMap()
                    map[filterType] = loaded.value
                    userContentFilterByFilterTypeCache.set(map.right())
                    loaded.value.right()
                }
            }
    }

    /**
     * Returns null when loading failed, whether on this call or an earlier one.
     */
    fun ofContentForDemoStudent(): UserContentFilter.UserContentData? = getCachedContentFilter(ContentFilterType.Demo).getOrNull()

    fun clearCache() {
        userContentFilterByFilterTypeCache.set(null)
    }
}
