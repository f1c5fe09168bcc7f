/*
 * Holds one video record as read by VideoDao, with its duration in seconds.
 */
package com.talvanix.examreview.features.video.model

data class VideoRow(
    val id: Int,
    val videoNumber: Int,
    val jwt: String,
    val title: String,
    val durationSecs: Double
)
