/*
 * Holds one video's data and finds its containing module lazily through the hierarchy's
 * video-to-module index.
 */
package com.talvanix.examreview.features.producthierarchy.service

import com.talvanix.examreview.features.producthierarchy.ProductHierarchy

data class PHVideo(
    val ph: ProductHierarchy,
    val id: Int,
    val videoNumber: Int,
    val jwt: String,
    val title: String,
    val durationSecs: Double
) {
    /**
     * Null when the index has no entry for [id].
     */
    val module: PHModule? by lazy {
        ph.moduleIdByVideoId[id]?.let { ph.getModuleById(it) }
    }

    override fun hashCode(): Int = id
}
