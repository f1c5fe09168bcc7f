package com.talvanix.examreview.features.sessionlogger.model

import com.talvanix.examreview.features.sessionlogger.entity.HitType

/**
 * One row of session_log. The id is assigned by SQLite on insert, so a new row leaves it at 0;
 * time is in epoch seconds and data is a JSON object of the hit's parameters.
 */
data class SessionLogRow(
    val id: Long = 0,
    val sessionUid: String,
    val windowId: Int,
    val type: HitType,
    val time: Long,
    val data: String,
)
