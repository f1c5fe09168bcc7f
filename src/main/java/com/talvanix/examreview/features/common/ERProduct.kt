/*
 * Products keyed by numeric id; fromProductId throws NoSuchElementException when no id matches.
 */
package com.talvanix.examreview.features.common

enum class ERProduct(val bimId: Int) {
    Cpa(113),
    Cma(120);

    companion object {
        fun fromProductId(id: Int): ERProduct {
            return ERProduct.values().first { it.bimId == id }
        }
    }
}
